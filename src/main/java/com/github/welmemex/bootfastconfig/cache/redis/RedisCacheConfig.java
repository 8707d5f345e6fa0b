/*
 * Collects per-cache Redis builders in insertion order plus one default RedisCacheConfiguration,
 * which contributors fill in and the cache manager setup reads. The default is first-wins: once
 * set it is never replaced.
 */
package com.github.welmemex.bootfastconfig.cache.redis;

import com.github.welmemex.bootfastconfig.cache.CacheBuilder;
import com.github.welmemex.bootfastconfig.cache.CacheConfig;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.data.redis.cache.RedisCacheConfiguration;

/**
 * Redis 缓存设置类
 */
public class RedisCacheConfig implements
        CacheConfig<CacheBuilder<RedisCacheConfiguration>> {
    private final List<CacheBuilder<RedisCacheConfiguration>> redisCacheBuilder = new LinkedList<>();
    private RedisCacheConfiguration defaultRedisCacheConfig;

    public void addDefaultCache(RedisCacheConfiguration cacheBuilder){
        // A null argument leaves the default unset, so a later caller can still supply it.
        if (defaultRedisCacheConfig == null){
            defaultRedisCacheConfig = cacheBuilder;
        }
    }

    public RedisCacheConfiguration getDefaultCache(){
        return defaultRedisCacheConfig;
    }

    @Override
    public void importCacheBuilder(CacheConfig<CacheBuilder<RedisCacheConfiguration>> cacheConfig) {
        // 导入另一个配置中的缓存
        Collection<CacheBuilder<RedisCacheConfiguration>> cacheBuilder = cacheConfig.getCacheBuilder();
        addCaches(cacheBuilder);
    }

    @Override
    public Collection<CacheBuilder<RedisCacheConfiguration>> getCacheBuilder() {
        // Returns the backing list itself, so changes made through it affect this config.
        return redisCacheBuilder;
    }

    @Override
    public void exportConsumer(Consumer<CacheBuilder<RedisCacheConfiguration>> cacheManager) {
        // 不用实现它
    }

    @Override
    public void addCache(CacheBuilder<RedisCacheConfiguration> cache) {
        // Names are not checked here, so duplicate names only fail later, when the manager maps
        // names to configurations.
        redisCacheBuilder.add(cache);
    }

    @Override
    public void addCaches(Collection<CacheBuilder<RedisCacheConfiguration>> caches) {
        redisCacheBuilder.addAll(caches);
    }


}
