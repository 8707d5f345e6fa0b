/*
 * The application the tests run: it imports the library the way a user's application does, and
 * holds its own controller, cached bean, async bean, gather beans, entity and mapper.
 */
package com.github.welmemex.bootfastconfig.app;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.welmemex.bootfastconfig.BootAuotFastConfig;
import com.github.welmemex.bootfastconfig.cache.BindScannerRegistrar;
import com.github.welmemex.bootfastconfig.cache.CacheSimpleConfig;
import com.github.welmemex.bootfastconfig.cache.Duration;
import com.github.welmemex.bootfastconfig.cache.caffeine.CaffeineBuilder;
import com.github.welmemex.bootfastconfig.cache.caffeine.CaffeineCacheConfig;
import com.github.welmemex.bootfastconfig.cache.caffeine.CaffeineCacheConfigGather;
import com.github.welmemex.bootfastconfig.cache.redis.RedisBuilder;
import com.github.welmemex.bootfastconfig.cache.redis.RedisCacheConfigGather;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import lombok.Data;

@SpringBootApplication(scanBasePackages = "com.github.welmemex.bootfastconfig.app")
@EnableCaching
@Import({BootAuotFastConfig.class, BindScannerRegistrar.class})
public class TestApplication {

    // Adds Caffeine builders "replaced" (size 22) and "gathered" (size 33). "replaced" is also
    // declared through @CacheSimpleConfig on Library.replaced with size 11, so two sources name
    // that cache with different sizes.
    @Bean
    public CaffeineCacheConfigGather caffeineGather() {
        return new CaffeineCacheConfigGather() {
            @Override
            public void addCaffeineCacheConfig(CaffeineCacheConfig caffeineCacheConfig) {
                caffeineCacheConfig.addCache(new CaffeineBuilder().setName("replaced").setMaximumSize(22L));
                caffeineCacheConfig.addCache(new CaffeineBuilder().setName("gathered").setMaximumSize(33L));
            }

            @Override
            public Caffeine<Object, Object> getDefaultCaffeineConfig() {
                // The default Caffeine builder this gather supplies, limited to 44 entries.
                return Caffeine.newBuilder().maximumSize(44);
            }
        };
    }

    @Bean
    public RedisCacheConfigGather redisGather() {
        return new RedisCacheConfigGather() {
            @Override
            public void addRedisCacheConfig(com.github.welmemex.bootfastconfig.cache.redis.RedisCacheConfig redisCacheConfig) {
                // One cache is given a name and a 45-second Duration; the second gets only a name
                // and leaves everything else to RedisBuilder's defaults.
                redisCacheConfig.addCache(new RedisBuilder("redisGathered", new Duration(45, TimeUnit.SECONDS)));
                redisCacheConfig.addCache(RedisBuilder.builder().name("redisDefaulted").build());
            }
        };
    }

    @Component
    public static class Library {
        /**
         * Counts real runs of findBook, so a test can tell a cache hit from a computation.
         */
        private final AtomicInteger computed = new AtomicInteger();

        public int computed() {
            return computed.get();
        }

        /**
         * The single id argument is the cache key in "books".
         */
        @Cacheable("books")
        @CacheSimpleConfig(cacheName = "books", duration = 90, unit = TimeUnit.SECONDS, maximumSize = 50)
        public Book findBook(String id) {
            computed.incrementAndGet();
            // Every call returns the same fixed dates, so a cached Book and a freshly computed one
            // are equal apart from id.
            return new Book(id, new Date(0), LocalDateTime.of(2024, 1, 2, 3, 4, 5));
        }

        @CacheSimpleConfig(cacheName = "replaced", maximumSize = 11)
        public void replaced() {
        }
    }

    @Component
    public static class Worker {
        /**
         * Returning a CompletableFuture lets the caller wait for and read the name of the pool
         * thread.
         */
        @Async
        public CompletableFuture<String> threadName() {
            return CompletableFuture.completedFuture(Thread.currentThread().getName());
        }

        @Async
        public void fail() {
            throw new IllegalStateException("async boom");
        }
    }

    @RestController
    public static class AppController {
        @GetMapping("/xss/echo")
        public String echo(String text) {
            return text;
        }

        @GetMapping("/when")
        public long when(Date when) {
            return when.getTime();
        }

        @PostMapping("/book")
        public Book book(@RequestBody Book book) {
            return book;
        }

        @GetMapping("/fail")
        public String fail() {
            // This exception reaches GlobalExceptionHandler, which answers with 500.
            throw new IllegalStateException("broken on purpose");
        }
    }

    // Book covers both date paths: Date goes through the ObjectMapper's pattern and LocalDateTime
    // through AnnotationJackson.
    @Data
    @lombok.NoArgsConstructor
    @lombok.AllArgsConstructor
    public static class Book implements java.io.Serializable {
        private String id;
        private Date published;
        private LocalDateTime printed;
    }

    @Data
    public static class Item {
        private Long id;
        private String name;
    }

    // BaseMapper supplies the insert, selectCount and selectPage methods that the tests and
    // ItemService call.
    @Mapper
    public interface ItemMapper extends BaseMapper<Item> {
    }
}
