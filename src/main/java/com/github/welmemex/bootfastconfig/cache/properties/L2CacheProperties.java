package com.github.welmemex.bootfastconfig.cache.properties;

import lombok.Data;

/**
 * 二级缓存配置: the Redis channel on which two-level caches announce their changes
 */
@Data
public class L2CacheProperties {
    /**
     * 缓存变更消息的 topic
     */
    private String topic = "fastconfig:cache:l2-cache:topic";
}
