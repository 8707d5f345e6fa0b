/*
 * The RedisCacheWriter that redisCacheManager writes through: it hands every call to Spring Data
 * Redis's non-locking writer on the given connection factory.
 */
package com.github.welmemex.bootfastconfig.cache.redis;

import lombok.experimental.Delegate;

import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;

public class MyRedisCacheWriter implements RedisCacheWriter {

    @Delegate
    private final RedisCacheWriter redisCacheWriter;

    public MyRedisCacheWriter(RedisConnectionFactory connectionFactory) {
        this.redisCacheWriter = RedisCacheWriter.nonLockingRedisCacheWriter(connectionFactory);
    }
}
