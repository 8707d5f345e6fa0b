/*
 * Contract for a container of cache builders that can take in another container's builders, add
 * builders one at a time or in bulk, and hand each builder to a consumer.
 */
package com.github.welmemex.bootfastconfig.cache;

import java.util.Collection;
import java.util.function.Consumer;

public interface CacheConfig<T extends CacheBuilder> {
    void importCacheBuilder(CacheConfig<T> other);
    Collection<T> getCacheBuilder();
    void addCache(T cache);
    void addCaches(Collection<T> caches);
    void exportConsumer(Consumer<T> consumer);
}
