package com.github.welmemex.bootfastconfig.cache.properties;

import com.github.welmemex.bootfastconfig.cache.caffeine.CaffeineBuilder;

import java.util.List;

import lombok.Data;

/**
 * caffeine 缓存策略
 */
@Data
public class CaffeineCacheProperties {
    /**
     * 缓存内容
     */
    private List<CaffeineBuilder> caffeineCacheGrouping;
    /**
     * 允许 null 值的缓存
     */
    private Boolean allowNullValues = true;
}
