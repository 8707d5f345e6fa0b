package com.github.welmemex.bootfastconfig.cache.properties;

import lombok.Data;

/**
 * 通用缓存配置
 */
@Data
public class CacheConfigProperties {
    /**
     * 缓存操作的顺序
     */
    private String[] orders = {"L2_CACHE_MANAGER", "redisCacheManager", "caffeineCacheManager"};

}
