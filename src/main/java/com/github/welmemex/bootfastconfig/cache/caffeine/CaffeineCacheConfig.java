/*
 * Collects cache builders for Caffeine caches in insertion order and gives each one to a consumer
 * in exportConsumer. It also holds the default Caffeine builder, used for cache names that have no
 * builder of their own. The first non-null default that is registered is kept; if none is
 * registered, getDefaultCache creates one on first use.
 */
package com.github.welmemex.bootfastconfig.cache.caffeine;

import com.github.welmemex.bootfastconfig.cache.CacheBuilder;
import com.github.welmemex.bootfastconfig.cache.CacheConfig;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.springframework.cache.caffeine.CaffeineCache;

public class CaffeineCacheConfig implements CacheConfig<CacheBuilder<CaffeineCache>> {
    /**
     * Duplicates and null entries are kept. A consumer that stores caches by name lets a later
     * builder replace an earlier one with the same name.
     */
    private final List<CacheBuilder<CaffeineCache>> caffeineCacheList = new ArrayList<>();
    private Caffeine<Object, Object> cacheBuilder;


    @Override
    public void importCacheBuilder(CacheConfig<CacheBuilder<CaffeineCache>> cacheConfig) {
        Collection<CacheBuilder<CaffeineCache>> cacheBuilder = cacheConfig.getCacheBuilder();
        addCaches(cacheBuilder);
    }

    @Override
    public Collection<CacheBuilder<CaffeineCache>> getCacheBuilder() {
        // Returns the live list, not a copy, so changes the caller makes show up here.
        return caffeineCacheList;
    }

    @Override
    public void addCache(CacheBuilder<CaffeineCache> cache) {
        caffeineCacheList.add(cache);
    }

    @Override
    public void addCaches(Collection<CacheBuilder<CaffeineCache>> caches) {
        caffeineCacheList.addAll(caches);
    }

    public void addDefaultCache(Caffeine<Object, Object> cacheBuilder) {
        // Only the first non-null value sticks. If the gathers return null, A, B in that order, A
        // is kept, because null leaves the field unset.
        if (this.cacheBuilder == null) {
            this.cacheBuilder = cacheBuilder;
        }
    }

    public Caffeine<Object, Object> getDefaultCache() {
        if (cacheBuilder == null) {
            // Fallback settings: capacity 100, at most 300 entries, and a 120-second expiry after
            // access. This differs from CaffeineBuilder's write-based default.
            Caffeine<Object, Object> caffeineBuilder = Caffeine.newBuilder();
            caffeineBuilder.initialCapacity(100);
            caffeineBuilder.maximumSize(300);
            caffeineBuilder.expireAfterAccess(120, TimeUnit.SECONDS);
            cacheBuilder = caffeineBuilder;
        }
        return cacheBuilder;
    }

    @Override
    public void exportConsumer(Consumer<CacheBuilder<CaffeineCache>> cacheManager) {
        // Passes the builders to the consumer in insertion order.
        caffeineCacheList.forEach(cacheManager);
    }
}
