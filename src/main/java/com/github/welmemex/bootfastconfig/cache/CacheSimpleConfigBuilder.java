/*
 * A builder that always returns null both as its name and as its built value.
 */
package com.github.welmemex.bootfastconfig.cache;

public class CacheSimpleConfigBuilder<T> implements CacheBuilder<T> {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public T get() {
        return null;
    }


}
