/*
 * Combines two Spring cache managers into one two-level cache per name. getCache builds an L2Cache
 * on first request from the same-named cache of cacheManager1 and cacheManager2, then stores it in
 * cacheMap. Each L2Cache gets eventPublish as a callback, which sends its CacheMessage through Redis
 * to the message's topic. clearCache sends an incoming message back to the named L2Cache.
 * createL2Cache reads the topic from l2CacheProperties. The two-argument constructor keeps the
 * default settings and has no template, so its caches publish no messages.
 */
package com.github.welmemex.bootfastconfig.cache;

import com.github.welmemex.bootfastconfig.cache.properties.L2CacheProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 基于 Spring Cache 和 Redis 等组合的一二级缓存。
 *
 */

public class RedisCaffeineL2CacheManager implements CacheManager {

    private static final Logger log = LoggerFactory.getLogger(RedisCaffeineL2CacheManager.class);

    private CacheManager cacheManager1;
    private CacheManager cacheManager2;

    /**
     * Holds one L2Cache per requested name. Its key set is what getCacheNames reports, so a name
     * appears there only after getCache has been called for it.
     */
    private ConcurrentMap<String, Cache> cacheMap = new ConcurrentHashMap<>();
    private L2CacheProperties l2CacheProperties = new L2CacheProperties();
    private boolean dynamic = true;
    private RedisTemplate<Object, Object> redisTemplate;

    public RedisCaffeineL2CacheManager(CacheManager cacheManager1, CacheManager cacheManager2) {
        this.cacheManager1 = cacheManager1;
        this.cacheManager2 = cacheManager2;
    }

    public RedisCaffeineL2CacheManager(L2CacheProperties l2CacheProperties, RedisTemplate<Object, Object> redisTemplate, CacheManager cacheManager1, CacheManager cacheManager2) {
        this.l2CacheProperties = l2CacheProperties;
        this.cacheManager1 = cacheManager1;
        this.cacheManager2 = cacheManager2;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public Cache getCache(String name) {
        Cache cache = cacheMap.get(name);
        if (cache != null) {
            return cache;
        }
        if (!dynamic) {
            return cache;
        }
        // Double-checked creation: the second read inside the lock finds a cache that another
        // thread put while this one waited, so each name gets only one L2Cache.
        synchronized (cacheMap) {
            cache = cacheMap.get(name);
            if (cache != null) {
                return cache;
            }
            // 创建一个新的2级缓存
            cache = createL2Cache(name);
            cacheMap.put(name, cache);
        }
        return cache;
    }

    /**
     * 创建出自己的二级缓存...
     */
    private Cache createL2Cache(String name) {
        String topic = l2CacheProperties.getTopic();
        return new L2Cache(name, topic, cacheManager1.getCache(name), cacheManager2.getCache(name), this::eventPublish);
    }

    @Override
    public Collection<String> getCacheNames() {
        // This is a read-only view of the live key set, so it also shows caches created after the
        // call.
        return Collections.unmodifiableSet(cacheMap.keySet());
    }

    public void eventPublish(CacheMessage cacheMessage) {
        // Publishes to the topic carried by the message itself, not to a fixed topic, using the
        // template's serialiser.
        if (redisTemplate != null) {
            redisTemplate.convertAndSend(cacheMessage.getTopic(), cacheMessage);
        }
    }

    public void clearCache(CacheMessage cacheMessage) {
        // getCache creates the L2Cache if it is absent. The cast holds because createL2Cache
        // always returns an L2Cache.
        L2Cache cache = (L2Cache) getCache(cacheMessage.getCacheName());
        cache.clearCache(cacheMessage);
    }
}
