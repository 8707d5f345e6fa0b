/*
 * Receives the CacheMessages published on the two-level cache topic, decodes each with the value
 * serializer of the template that sent it, and hands it to the manager, whose cache of that name
 * drops its first-level entry.
 */
package com.github.welmemex.bootfastconfig.cache;

import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.RedisTemplate;

public class CacheMessageRedisListener implements MessageListener {

    private final RedisTemplate<Object, Object> redisTemplate;

    private final RedisCaffeineL2CacheManager redisCaffeineL2CacheManager;

    public CacheMessageRedisListener(RedisTemplate<Object, Object> redisTemplate, RedisCaffeineL2CacheManager redisCaffeineL2CacheManager) {
        this.redisTemplate = redisTemplate;
        this.redisCaffeineL2CacheManager = redisCaffeineL2CacheManager;
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        CacheMessage cacheMessage = (CacheMessage) redisTemplate.getValueSerializer().deserialize(message.getBody());
        redisCaffeineL2CacheManager.clearCache(cacheMessage);
    }
}
