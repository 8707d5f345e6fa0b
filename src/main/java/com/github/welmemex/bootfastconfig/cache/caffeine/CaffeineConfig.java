/*
 * Defines the caffeineCacheManager bean when Caffeine and Spring's CaffeineCacheManager are on the
 * classpath and no bean of that name and type exists. initCaffeineCacheConfig gathers cache
 * builders into one CaffeineCacheConfig from three sources, in order: annotation settings,
 * CaffeineCacheConfigGather beans, then properties. The manager registers each builder as a
 * prebuilt cache and uses the default Caffeine builder for every other name.
 */
package com.github.welmemex.bootfastconfig.cache.caffeine;

import com.github.welmemex.bootfastconfig.cache.AnnotationConfigCacheBuilder;
import com.github.welmemex.bootfastconfig.cache.CacheBeanNameConstant;
import com.github.welmemex.bootfastconfig.cache.CacheBuilder;
import com.github.welmemex.bootfastconfig.cache.CacheSimpleConfig;
import com.github.welmemex.bootfastconfig.cache.Duration;
import com.github.welmemex.bootfastconfig.cache.properties.CaffeineCacheProperties;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;

@ConditionalOnClass({Caffeine.class, CaffeineCacheManager.class})
public class CaffeineConfig {

    // Null when no gather beans exist, which is why the loop below checks for null.
    @Autowired(required = false)
    private List<CaffeineCacheConfigGather> cacheConfigs;

    @Autowired
    private CaffeineCacheProperties caffeineCacheProperties;

    @Autowired(required = false)
    private AnnotationConfigCacheBuilder annotationConfigCacheBuilder;


    @Bean(CacheBeanNameConstant.CAFFEINE_CACHE_MANAGER)
    @ConditionalOnMissingBean(name = CacheBeanNameConstant.CAFFEINE_CACHE_MANAGER, value = CaffeineCacheManager.class)
    public CaffeineCacheManager caffeineCacheManager() {

        CaffeineCacheConfig cacheConfigCollect = initCaffeineCacheConfig();
        MyCaffeineCacheManager cacheManager = new MyCaffeineCacheManager();
        // The default must be set on the manager. The superclass uses it to create any cache name
        // that has no registered builder.
        cacheManager.setCaffeine(cacheConfigCollect.getDefaultCache());
        cacheManager.setAllowNullValues(caffeineCacheProperties.getAllowNullValues());
        // The manager is the consumer and stores caches by name. A later builder with the same
        // name replaces an earlier one, so properties override gathers, and gathers override
        // annotations.
        cacheConfigCollect.exportConsumer(cacheManager);
        return cacheManager;
    }

    CaffeineCacheConfig initCaffeineCacheConfig() {
        CaffeineCacheConfig cacheConfigCollect = new CaffeineCacheConfig();
        if (annotationConfigCacheBuilder != null) {
            cacheConfigCollect.addCaches(getCaffeineAnnotationConfigCacheBuilder().get());
        }
        if (cacheConfigs != null) {
            for (CaffeineCacheConfigGather cacheConfig : cacheConfigs) {
                // The default is offered before the gather adds its own builders. Across all
                // gathers, the first non-null default in list order wins.
                cacheConfigCollect.addDefaultCache(cacheConfig.getDefaultCaffeineConfig());
                cacheConfig.addCaffeineCacheConfig(cacheConfigCollect);
            }
        }
        Collection<CaffeineBuilder> caffeineCacheGrouping = caffeineCacheProperties.getCaffeineCacheGrouping();
        if (caffeineCacheGrouping != null) {
            caffeineCacheGrouping.forEach(c -> cacheConfigCollect.addCache(c));
        }
        return cacheConfigCollect;
    }

    private AnnotationConfigCacheBuilder<CacheBuilder<CaffeineCache>> getCaffeineAnnotationConfigCacheBuilder() {
        return annotationConfigCacheBuilder.setConversionFactory(o -> {
            CacheSimpleConfig cacheSimpleConfig = (CacheSimpleConfig) o;
            // A blank or null name yields a null entry in the list. MyCaffeineCacheManager.accept
            // skips null entries.
            if (cacheSimpleConfig.cacheName() == null || "".equals(cacheSimpleConfig.cacheName())) {
                return null;
            }
            // Initial capacity is the smaller of maximumSize and 100: maximumSize 50 gives 50, and
            // 500 gives 100. Expiry is write-based, taken from the annotation's duration and unit.
            return CaffeineBuilder.builder()
                    .initialCapacity(100L > cacheSimpleConfig.maximumSize() ? (int) cacheSimpleConfig.maximumSize() : 100)
                    .maximumSize(cacheSimpleConfig.maximumSize())
                    .expireAfterWrite(new Duration(cacheSimpleConfig.duration(), cacheSimpleConfig.unit()))
                    .name(cacheSimpleConfig.cacheName()).build();
        });
    }
}
