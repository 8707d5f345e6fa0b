/*
 * Sets up the two-level cache when the Caffeine and Redis cache manager classes are on the
 * classpath. It builds a RedisCaffeineL2CacheManager from the injected Caffeine manager, Redis
 * manager, RedisTemplate and L2 settings, and registers it under L2_CACHE_MANAGER. It also builds
 * a Redis listener container that subscribes a CacheMessageRedisListener to the configured topic,
 * and gives that listener the manager so that incoming messages can reach the manager's caches.
 */
package com.github.welmemex.bootfastconfig.cache;

import com.github.welmemex.bootfastconfig.cache.properties.L2CacheProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * 
 * @ClassName:  L2CacheConfig   
 * @Description:二级缓存配置，条件需要CaffeineCacheManager和RedisCacheManager类
 */
@ConditionalOnClass({CaffeineCacheManager.class, RedisCacheManager.class})
public class L2CacheConfig {

    @Autowired
    private L2CacheProperties l2Cache;
	@Autowired
	private ConfigurableApplicationContext applicationContext;


    /**
     * 二级缓存管理
     * @param caffeineCacheManager
     * @param redisCacheManager
     * @param redisTemplate
     * @return
     */
    @Bean(CacheBeanNameConstant.L2_CACHE_MANAGER)
    public RedisCaffeineL2CacheManager cacheManager(CaffeineCacheManager caffeineCacheManager,
    												RedisCacheManager redisCacheManager, RedisTemplate<Object, Object> redisTemplate) {
        // All three collaborators must exist as beans; the RedisTemplate is matched by its Object,
        // Object generic type.
        return new RedisCaffeineL2CacheManager(l2Cache,redisTemplate,caffeineCacheManager,redisCacheManager);

    }

    // The condition depends on the manager bean defined just above, so this container exists only
    // when that manager was registered.
    @Bean
    @ConditionalOnBean(RedisCaffeineL2CacheManager.class)
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisTemplate<Object, Object> redisTemplate,
                                                              RedisCaffeineL2CacheManager redisCaffeineL2CacheManager) {

        RedisMessageListenerContainer redisMessageListenerContainer = new RedisMessageListenerContainer();
        // Uses the template's connection factory, so subscriptions use the same Redis connection
        // settings as cache writes.
        redisMessageListenerContainer.setConnectionFactory(redisTemplate.getConnectionFactory());
        CacheMessageRedisListener cacheMessageListener = new CacheMessageRedisListener(redisTemplate, redisCaffeineL2CacheManager);
        // The channel name comes from L2CacheProperties; it has to match the topic the caches
        // publish to, or their messages are never received here.
        redisMessageListenerContainer.addMessageListener(cacheMessageListener, new ChannelTopic(l2Cache.getTopic()));
        return redisMessageListenerContainer;
    }
}
