/*
 * Extends Spring's CaffeineCacheManager with a map of prebuilt caches that are fed in through
 * accept. getCache serves those caches first. Any other name falls back to the superclass, which
 * creates the cache from its default Caffeine settings.
 */
package com.github.welmemex.bootfastconfig.cache.caffeine;

import com.github.welmemex.bootfastconfig.cache.CacheBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.springframework.cache.Cache;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.caffeine.CaffeineCacheManager;

public class MyCaffeineCacheManager extends CaffeineCacheManager implements Consumer<CacheBuilder<CaffeineCache>> {

    private final ConcurrentMap<String, Cache> cacheMap = new ConcurrentHashMap<>(16);

    /**
     * Package-private; CaffeineConfig creates it.
     */
    MyCaffeineCacheManager() {
    }

    @Override
    public Cache getCache(String name) {
        Cache cache = cacheMap.get(name);
        if (cache == null) {
            // Names that were never registered go to the superclass, which builds them from the
            // builder passed to setCaffeine.
            return super.getCache(name);
        }
        return cache;
    }

    @Override
    public void accept(CacheBuilder<CaffeineCache> caffeineCacheCacheBuilder) {
        if (caffeineCacheCacheBuilder != null) {
            // The lock serialises registrations. put replaces an earlier cache with the same name,
            // so the last registration wins.
            synchronized (this.cacheMap) {
                // The map key is the built cache's name, which comes from the builder's configured
                // name.
                CaffeineCache builder = caffeineCacheCacheBuilder.get();
                this.cacheMap.put(builder.getName(), builder);
            }
        }
    }

}
