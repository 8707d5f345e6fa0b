/*
 * Extension point: implementers may add cache builders to the shared config and offer a default
 * configuration, where null means none.
 */
package com.github.welmemex.bootfastconfig.cache.redis;

import org.springframework.data.redis.cache.RedisCacheConfiguration;

/**
 * Redis配置文件扩展
 */
public interface RedisCacheConfigGather {
    default void addRedisCacheConfig(RedisCacheConfig redisCacheConfig) {
    };

    default RedisCacheConfiguration getDefaultRedisCacheConfig() {
        return null;
    }
}
