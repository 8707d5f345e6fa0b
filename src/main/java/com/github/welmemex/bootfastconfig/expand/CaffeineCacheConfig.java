/*
 * Beans implementing this supply ready-built CaffeineCache instances, which CaffeineConfig merges
 * into its cache manager.
 */
package com.github.welmemex.bootfastconfig.expand;

import java.util.Collection;

import org.springframework.cache.caffeine.CaffeineCache;

@FunctionalInterface
public interface CaffeineCacheConfig {
    Collection<CaffeineCache> getCaffeineCaches();
}
