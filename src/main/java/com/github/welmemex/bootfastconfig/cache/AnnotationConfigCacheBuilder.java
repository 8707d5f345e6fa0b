/*
 * Turns a fixed set of @CacheSimpleConfig annotations into a list of cache builders by applying a
 * conversion function to each annotation. The set arrives through the constructor and is never
 * replaced. setConversionFactory returns a new builder that shares the same set instead of
 * changing this one, so get produces a list only on a builder that was given a factory.
 */
package com.github.welmemex.bootfastconfig.cache;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * 
 * @ClassName:  AnnotationConfigCacheBuilder   
 * @Description:注解缓存配置 builder
 */
public class AnnotationConfigCacheBuilder<T extends CacheBuilder> implements CacheBuilder<List<T>> {

    private final Set<CacheSimpleConfig> cacheSimpleConfigs;

    private final Function<CacheSimpleConfig,T> conversionFactory;



    public AnnotationConfigCacheBuilder(Set<CacheSimpleConfig> cacheSimpleConfigs) {
        this.cacheSimpleConfigs = cacheSimpleConfigs;
        this.conversionFactory = null;
    }

    public AnnotationConfigCacheBuilder(Set<CacheSimpleConfig> cacheSimpleConfigs, Function<CacheSimpleConfig, T> conversionFactory) {
        this.cacheSimpleConfigs = cacheSimpleConfigs;
        this.conversionFactory = conversionFactory;
    }

    public AnnotationConfigCacheBuilder<T> setConversionFactory(Function<CacheSimpleConfig,T> conversionFactory){
        return new AnnotationConfigCacheBuilder<>(this.cacheSimpleConfigs,conversionFactory);
    }



    @Override
    public List<T> get() {

        // With no factory, as after the one-argument constructor, the result is null rather than
        // an empty list.
        if(conversionFactory==null)return null;

        List<T> list = new LinkedList<>();
        for(CacheSimpleConfig cacheSimpleConfig: cacheSimpleConfigs){
           T t = conversionFactory.apply(cacheSimpleConfig);
           // Annotations that the factory maps to null are dropped, so the list can be shorter
           // than the set.
           if(t!=null){
               list.add(t);
           }
        }
        return list;
    }

    @Override
    public String getName() {
        return null;
    }
}
