package com.github.welmemex.bootfastconfig.cache.properties;

import com.github.welmemex.bootfastconfig.cache.CacheBeanNameConstant;

import lombok.Data;

/**
 * 通用缓存配置
 */
@Data
public class CacheConfigProperties {
    /**
     * 缓存操作的顺序
     */
    private String[] orders = {CacheBeanNameConstant.L2_CACHE_MANAGER, CacheBeanNameConstant.REDIS_CACHE_MANAGER, CacheBeanNameConstant.CAFFEINE_CACHE_MANAGER};

}
