/*
 * Wires Redis caching into Spring by building the cache manager, the default cache configuration
 * and a RedisTemplate. cacheManager first calls initRedisCacheConfig, which gathers builders from
 * annotation-declared caches and from every RedisCacheConfigGather bean, and settles on one
 * default configuration. Each builder then becomes a named configuration registered as an initial
 * cache, and the default covers every other cache name. Both the default configuration and the
 * template use string keys and the injected serializer for values.
 */
package com.github.welmemex.bootfastconfig.cache.redis;

import com.github.welmemex.bootfastconfig.cache.AnnotationConfigCacheBuilder;
import com.github.welmemex.bootfastconfig.cache.CacheBeanNameConstant;
import com.github.welmemex.bootfastconfig.cache.CacheBuilder;
import com.github.welmemex.bootfastconfig.cache.CacheSimpleConfig;
import com.github.welmemex.springtool.SpringBeanUtil;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 需要导入spring-boot-starter-data-redis依赖
 */
@ConditionalOnClass({
        RedisSerializer.class,
        CachingConfigurerSupport.class,
        RedisTemplate.class
})
public class RedisConfig {
    // Resolved by bean name; it serializes cache values and the template's values and hash values.
    @Qualifier("myRedisSerializer")
    @Autowired
    private RedisSerializer redisSerializer;
    // Stays null when no contributor beans exist, which initRedisCacheConfig checks for.
    @Autowired(required = false)
    private List<RedisCacheConfigGather> cacheConfigs;
    @Autowired
    private SpringBeanUtil springBeanUtil;
    // Optional; without it no annotation-declared caches are added.
    @Autowired(required = false)
    private AnnotationConfigCacheBuilder annotationConfigCacheBuilder;
    /**
     * 默认的缓存管理器
     * 对于key的序列化器选择String
     *
     */
    @Bean(CacheBeanNameConstant.REDIS_CACHE_MANAGER)
    @ConditionalOnMissingBean(name = CacheBeanNameConstant.REDIS_CACHE_MANAGER,value = RedisCacheWriter.class)
    public RedisCacheManager cacheManager(RedisConnectionFactory connectionFactory) {
        RedisCacheConfig redisCacheConfig = initRedisCacheConfig();
        RedisCacheManager.RedisCacheManagerBuilder builder = RedisCacheManager.builder(new MyRedisCacheWriter(connectionFactory));
        Collection<CacheBuilder<RedisCacheConfiguration>> cacheBuilder = redisCacheConfig.getCacheBuilder();
        // 对某些缓存的初始化
        if (!cacheBuilder.isEmpty()) {
            Map<String, RedisCacheConfiguration> collect = cacheBuilder
                    .stream()
                    .collect(Collectors.toMap(CacheBuilder::getName, Supplier::get));
            // Registering the names makes the manager create those caches when it is built rather
            // than on first access.
            builder.initialCacheNames(collect.keySet());
            builder.withInitialCacheConfigurations(collect);
        }
        // Caches not in the map, including ones created on demand, use this default.
        builder.cacheDefaults(redisCacheConfig.getDefaultCache());
        return builder.build();
    }

    @Bean
    public RedisCacheConfiguration redisCacheConfiguration() {
        RedisSerializationContext.SerializationPair<Object> pair = RedisSerializationContext.SerializationPair.fromSerializer(redisSerializer);
        RedisCacheConfiguration defaultCacheConfig = RedisCacheConfiguration.defaultCacheConfig();
        // Each with-call returns a new configuration, so the result must be reassigned; keys are
        // plain strings and entries expire after 30 minutes.
        defaultCacheConfig = defaultCacheConfig.entryTtl(Duration.ofMinutes(30))
                .serializeValuesWith(pair)
                .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(new StringRedisSerializer()));
        return defaultCacheConfig;
    }

    RedisCacheConfig initRedisCacheConfig(){
        RedisCacheConfig redisCacheConfig = new RedisCacheConfig();
        if (annotationConfigCacheBuilder != null){
            // The conversion maps each annotation-declared CacheSimpleConfig to a RedisBuilder,
            // and a null or empty cache name yields null.
            AnnotationConfigCacheBuilder annotationConfigCacheBuilder = this.annotationConfigCacheBuilder.setConversionFactory(o -> {
                CacheSimpleConfig cacheSimpleConfig = (CacheSimpleConfig) o;
                if (cacheSimpleConfig.cacheName() == null || "".equals(cacheSimpleConfig.cacheName()) ){
                    return null;
                }
                // Example: duration 10 with unit MINUTES becomes a 600-second TTL when
                // RedisBuilder.get runs.
                return RedisBuilder.builder().name(cacheSimpleConfig.cacheName())
                        .expireAfterAccess(new com.github.welmemex.bootfastconfig.cache.Duration(cacheSimpleConfig.duration(), cacheSimpleConfig.unit())).build();
            });
            redisCacheConfig.addCaches(annotationConfigCacheBuilder.get());
        }
        // 初始化
        if (cacheConfigs != null){
            for (RedisCacheConfigGather cacheConfig : cacheConfigs) {
                // Contributors run in list order and the first non-null default they offer wins;
                // each may then add its own builders.
                redisCacheConfig.addDefaultCache( cacheConfig.getDefaultRedisCacheConfig());
                cacheConfig.addRedisCacheConfig(redisCacheConfig);
            }
        }
        // Fallback only: because the default is first-wins, this takes effect only when no
        // contributor supplied one.
        redisCacheConfig.addDefaultCache(redisCacheConfiguration());
        return redisCacheConfig;
    }

    @Bean
    public RedisTemplate<Object, Object> redisTemplate2(RedisConnectionFactory factory) {
        // A separate template with string keys and hash keys, and the injected serializer for
        // values and hash values.
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        template.setValueSerializer(redisSerializer);
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setHashValueSerializer(redisSerializer);
        template.afterPropertiesSet();
        return template;
    }
}
