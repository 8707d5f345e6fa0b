/*
 * Groups the caching setup. When Caffeine and Spring's CaffeineCacheManager are on the classpath,
 * it imports the two-level, Caffeine, Redis and caching-configurer configurations. It also exposes
 * three settings beans, bound from fastconfig.cache, fastconfig.cache.l2-cache and
 * fastconfig.cache.caffeine-cache, which the imported configurations can inject; L2CacheConfig,
 * for example, autowires the L2 settings.
 */
package com.github.welmemex.bootfastconfig.cache;

import com.github.welmemex.bootfastconfig.cache.caffeine.CaffeineConfig;
import com.github.welmemex.bootfastconfig.cache.properties.CacheConfigProperties;
import com.github.welmemex.bootfastconfig.cache.properties.CaffeineCacheProperties;
import com.github.welmemex.bootfastconfig.cache.properties.L2CacheProperties;
import com.github.welmemex.bootfastconfig.cache.redis.RedisConfig;
import com.github.benmanes.caffeine.cache.Caffeine;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * 
 * @ClassName:  CacheAuotConfig   
 * @Description:缓存自动配置配置信息
 */
@EnableConfigurationProperties
@ConditionalOnClass({Caffeine.class, CaffeineCacheManager.class})
@Import({
        // The class-level condition governs every import listed here, so without Caffeine on the
        // classpath none of the two-level or Redis cache configuration is loaded.
        L2CacheConfig.class,
        CaffeineConfig.class,
        RedisConfig.class,

        CachingConfigurer.class //缓存配置信息

})
public class CacheAuotConfig {

    @Bean
    @ConfigurationProperties(prefix = "fastconfig.cache")
    public CacheConfigProperties getPropertiesCacheConfig(){
        return  new CacheConfigProperties();
    }

    @Bean
    @ConfigurationProperties(prefix = "fastconfig.cache.l2-cache")
    public L2CacheProperties getL2CacheProperties(){
        return  new L2CacheProperties();
    }

    @Bean
    @ConfigurationProperties(prefix = "fastconfig.cache.caffeine-cache")
    public CaffeineCacheProperties getCaffeineCacheProperties(){
        return  new CaffeineCacheProperties();
    }

}
