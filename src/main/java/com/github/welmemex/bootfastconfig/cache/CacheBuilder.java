/*
 * A named supplier: get returns the built object, and getName identifies it.
 */
package com.github.welmemex.bootfastconfig.cache;

import java.util.function.Supplier;

public interface CacheBuilder<T> extends Supplier<T> {
    String getName();
}
