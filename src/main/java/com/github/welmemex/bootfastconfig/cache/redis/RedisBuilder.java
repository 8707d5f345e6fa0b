/*
 * Describes one named Redis cache and turns it into a RedisCacheConfiguration. get() takes the
 * RedisCacheConfiguration bean from the Spring context and replaces only its entry TTL with
 * expireAfterAccess, so serializers and the other settings come from that bean.
 */
package com.github.welmemex.bootfastconfig.cache.redis;

import com.github.welmemex.bootfastconfig.cache.CacheBuilder;
import com.github.welmemex.bootfastconfig.cache.Duration;
import com.github.welmemex.springtool.SpringBeanUtil;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.redis.cache.RedisCacheConfiguration;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RedisBuilder implements CacheBuilder<RedisCacheConfiguration> {
    private String name;
    @Builder.Default
    private Duration expireAfterAccess = new Duration(120L, TimeUnit.SECONDS);

    @Override
    public RedisCacheConfiguration get() {
        // 获取bean
        RedisCacheConfiguration defaultCacheConfig = SpringBeanUtil.getBean(RedisCacheConfiguration.class);
        TimeUnit unit = expireAfterAccess.getUnit();
        // TimeUnit.toSeconds truncates, so 2 MINUTES gives a 120-second TTL but 500 MILLISECONDS
        // gives 0 seconds.
        return defaultCacheConfig.entryTtl(java.time.Duration.ofSeconds(unit.toSeconds(expireAfterAccess.getDuration())));
    }
}
