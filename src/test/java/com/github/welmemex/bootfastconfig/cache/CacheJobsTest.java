/*
 * The cache jobs, through the test application that imports the library: annotation caches in
 * both managers, the Caffeine and Redis managers' sources, the two-level manager and its messages,
 * and @Cacheable through the first manager of fastconfig.cache.orders.
 */
package com.github.welmemex.bootfastconfig.cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.benmanes.caffeine.cache.Policy;
import com.github.welmemex.bootfastconfig.BootAuotFastConfig;
import com.github.welmemex.bootfastconfig.app.TestApplication;
import com.github.welmemex.bootfastconfig.cache.properties.L2CacheProperties;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.Cache;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The whole class runs in one TestApplication context that all tests share, so Caffeine entries
 * and Redis keys outlive each test; most tests therefore work under a fresh random UUID key.
 */
@SpringBootTest(classes = TestApplication.class)
class CacheJobsTest {

    @Autowired
    private CaffeineCacheManager caffeineCacheManager;
    @Autowired
    private RedisCacheManager redisCacheManager;
    @Autowired
    private RedisCaffeineL2CacheManager l2CacheManager;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;
    /**
     * The qualifier selects the template named redisTemplate, which the l2 test hands to the
     * second two-level manager it builds by hand.
     */
    @Autowired
    @Qualifier("redisTemplate")
    private RedisTemplate<Object, Object> redisTemplate;
    @Autowired
    private L2CacheProperties l2CacheProperties;
    @Autowired
    private TestApplication.Library library;

    /**
     * Reads the size bound of the Caffeine cache behind a Spring cache; the cast fails if the
     * manager returned another cache type, and orElseThrow fails the test if the cache was built
     * without a size bound.
     */
    private static long maximumSize(Cache cache) {
        return ((CaffeineCache) cache).getNativeCache().policy().eviction().orElseThrow().getMaximum();
    }

    /**
     * Puts a value under a fresh key and asks Redis for that key's remaining life in seconds; the
     * key is built as cacheName + "::" + key, the default Redis cache key prefix form, so
     * getExpire finds the entry the cache wrote.
     */
    private long redisTtl(String cacheName) {
        String key = UUID.randomUUID().toString();
        redisCacheManager.getCache(cacheName).put(key, "v");
        return stringRedisTemplate.getExpire(cacheName + "::" + key, TimeUnit.SECONDS);
    }

    @Test
    void annotationDeclaresCacheInCaffeineAndRedis() {
        Cache books = caffeineCacheManager.getCache("books");
        assertThat(maximumSize(books)).isEqualTo(50);
        Policy.FixedExpiration<Object, Object> expiry = ((CaffeineCache) books).getNativeCache().policy().expireAfterWrite().orElseThrow();
        assertThat(expiry.getExpiresAfter(TimeUnit.SECONDS)).isEqualTo(90);
        // A range is needed because the TTL counts down between the put and getExpire: a 90 s
        // setting can read 90 or a second or two less.
        assertThat(redisTtl("books")).isBetween(85L, 90L);
    }

    @Test
    void caffeineManagerTakesAnnotationsThenGathersThenProperties() {
        // Each name checks one source of settings. "anyOther" is declared nowhere, so 44 is the
        // size any undeclared name receives.
        assertThat(maximumSize(caffeineCacheManager.getCache("replaced"))).isEqualTo(7);
        assertThat(maximumSize(caffeineCacheManager.getCache("gathered"))).isEqualTo(33);
        assertThat(maximumSize(caffeineCacheManager.getCache("fromProperties"))).isEqualTo(9);
        assertThat(maximumSize(caffeineCacheManager.getCache("anyOther"))).isEqualTo(44);
        assertThat(caffeineCacheManager.isAllowNullValues()).isFalse();
    }

    @Test
    void redisManagerUsesGathersDefaultTtlAndTypedJsonValues() {
        // The same ranges apply to Redis: a configured TTL of 45 s reads 40 to 45, and the
        // undeclared "anyOther" shows a default TTL of 1800 s.
        assertThat(redisTtl("redisGathered")).isBetween(40L, 45L);
        assertThat(redisTtl("redisDefaulted")).isBetween(115L, 120L);
        assertThat(redisTtl("anyOther")).isBetween(1790L, 1800L);
        String key = UUID.randomUUID().toString();
        TestApplication.Book book = library.findBook(key);
        redisCacheManager.getCache("books").put(key, book);
        // The stored JSON carries a "@class" field. That type tag is what lets the following get
        // return a Book equal to the original.
        assertThat(stringRedisTemplate.opsForValue().get("books::" + key)).contains("\"@class\"");
        assertThat(redisCacheManager.getCache("books").get(key).get()).isEqualTo(book);
    }

    @Test
    void l2ManagerReadsThroughWritesBothLevelsAndFollowsOtherManagers() throws Exception {
        String key = UUID.randomUUID().toString();
        Cache l2 = l2CacheManager.getCache("shared");
        Cache local = caffeineCacheManager.getCache("shared");
        // Only Redis is seeded here. The first read through l2 misses the local level, finds
        // "from-redis" in Redis, and the local Caffeine cache then holds it; l2 and local share
        // the same CaffeineCacheManager.
        redisCacheManager.getCache("shared").put(key, "from-redis");
        assertThat(l2.get(key).get()).isEqualTo("from-redis");
        assertThat(local.get(key).get()).isEqualTo("from-redis");

        l2.put(key, "v1");
        assertThat(redisCacheManager.getCache("shared").get(key).get()).isEqualTo("v1");
        assertThat(local.get(key).get()).isEqualTo("v1");
        // Gives any message this manager published time to arrive. The local entry surviving shows
        // a manager ignores its own messages.
        Thread.sleep(300);
        assertThat(local.get(key)).as("own message ignored").isNotNull();

        // A second manager with its own fresh Caffeine level but the same Redis manager acts as
        // another instance. Its put reaches the shared Redis, and its message must evict this
        // instance's local entry.
        RedisCaffeineL2CacheManager other = new RedisCaffeineL2CacheManager(l2CacheProperties, redisTemplate,
                new CaffeineCacheManager(), redisCacheManager);
        other.getCache("shared").put(key, "v2");
        awaitNull(local, key);
        assertThat(l2.get(key).get()).isEqualTo("v2");

        // Clearing from the other manager must empty this instance's whole local cache, including
        // the "-b" entry. The l2 miss on key afterwards shows Redis was cleared too.
        l2.put(key + "-b", "b");
        other.getCache("shared").clear();
        awaitNull(local, key + "-b");
        assertThat(l2.get(key)).isNull();
    }

    /**
     * Messages arrive asynchronously, so this polls up to 50 times at 100 ms (about 5 s), stops as
     * soon as the entry is gone, and fails if it is still present.
     */
    private static void awaitNull(Cache cache, String key) throws InterruptedException {
        for (int i = 0; i < 50 && cache.get(key) != null; i++) {
            Thread.sleep(100);
        }
        assertThat(cache.get(key)).isNull();
    }

    @Test
    void libraryStartsWhenItsConfigurationsAreApplicationSources() {
        // Listing the library's configurations as explicit sources must still yield a working
        // context. Try-with-resources closes this extra context so it does not linger beside the
        // shared one.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(TestApplication.class,
                BootAuotFastConfig.class, CacheAuotConfig.class).web(WebApplicationType.NONE).run()) {
            assertThat(context.getBean(RedisCaffeineL2CacheManager.class).getCache("books")).isNotNull();
        }
    }

    @Test
    void cacheableComputesOnceThroughFirstOrderedManager() {
        String key = UUID.randomUUID().toString();
        // computed() counts real computations. A difference of 1 after two calls means the second
        // call was served from the cache.
        int before = library.computed();
        TestApplication.Book first = library.findBook(key);
        TestApplication.Book second = library.findBook(key);
        assertThat(library.computed() - before).isEqualTo(1);
        assertThat(second).isEqualTo(first);
        // The "books" entry appears in both Caffeine and Redis, so @Cacheable went through the
        // two-level manager, which wrote both levels.
        assertThat(l2CacheManager.getCacheNames()).contains("books");
        assertThat(caffeineCacheManager.getCache("books").get(key)).isNotNull();
        assertThat(redisCacheManager.getCache("books").get(key)).isNotNull();
    }
}
