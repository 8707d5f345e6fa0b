/*
 * Bean names for the Redis, Caffeine and two-level cache managers; L2CacheConfig registers its
 * manager under L2_CACHE_MANAGER.
 */
package com.github.welmemex.bootfastconfig.cache;

public interface CacheBeanNameConstant {
    String REDIS_CACHE_MANAGER = "redisCacheManager";

    String CAFFEINE_CACHE_MANAGER = "caffeineCacheManager";

    String L2_CACHE_MANAGER = "L2_CACHE_MANAGER";

}
