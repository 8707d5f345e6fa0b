package com.github.welmemex.bootfastconfig.cache.caffeine;

import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Hook for beans that add Caffeine caches or supply a default builder. Both methods do nothing by
 * default, and CaffeineCacheConfig ignores a null default.
 */
public interface CaffeineCacheConfigGather {
    /**
     * 自定义Caffeine配置
     */
    default void addCaffeineCacheConfig(CaffeineCacheConfig caffeineCacheConfig) {
    }

    /**
     * 自定义Caffeine默认值
     */
    default Caffeine<Object, Object> getDefaultCaffeineConfig() {
        return null;
    }
}
