/*
 * The rules the cache jobs rest on, without a context: CaffeineBuilder's and CaffeineCacheConfig's
 * defaults, L2Cache's loader failure, putIfAbsent and message filtering, the listener's decoding
 * with either serializer, CachingConfigurer's order, and BindScannerRegistrar's scan.
 */
package com.github.welmemex.bootfastconfig.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.welmemex.bootfastconfig.cache.caffeine.CaffeineBuilder;
import com.github.welmemex.bootfastconfig.cache.caffeine.CaffeineCacheConfig;
import com.github.welmemex.bootfastconfig.cache.properties.CacheConfigProperties;
import com.github.welmemex.bootfastconfig.cache.properties.L2CacheProperties;
import com.github.welmemex.bootfastconfig.jackson.JacksonConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.data.redis.connection.DefaultMessage;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Every object here is built by hand with no Spring context, so each rule is checked in isolation.
 */
class CacheRulesTest {

    /**
     * Unwraps the Caffeine cache inside the Spring cache to read its eviction and expiry policy;
     * the cast is unchecked.
     */
    private static Policy<Object, Object> policy(Cache cache) {
        return ((com.github.benmanes.caffeine.cache.Cache<Object, Object>) cache.getNativeCache()).policy();
    }

    @Test
    void caffeineDefaultsApplyOnlyToUnsetSettings() {
        // A builder given only a name falls back to a maximum of 300 and 120 s after write, with
        // no expiry after access.
        Policy<Object, Object> plain = policy(new CaffeineBuilder().setName("plain").get());
        assertThat(plain.eviction().orElseThrow().getMaximum()).isEqualTo(300);
        assertThat(plain.expireAfterWrite().orElseThrow().getExpiresAfter(TimeUnit.SECONDS)).isEqualTo(120);
        assertThat(plain.expireAfterAccess()).isEmpty();

        // Setting a size and an access expiry keeps 4 instead of 300 and adds no default write
        // expiry. Defaults fill only settings left unset, and an access expiry counts as the
        // expiry being set.
        Policy<Object, Object> accessOnly = policy(new CaffeineBuilder().setName("access").setMaximumSize(4L)
                .setExpireAfterAccess(new Duration(5, TimeUnit.SECONDS)).get());
        assertThat(accessOnly.eviction().orElseThrow().getMaximum()).isEqualTo(4);
        assertThat(accessOnly.expireAfterAccess().orElseThrow().getExpiresAfter(TimeUnit.SECONDS)).isEqualTo(5);
        assertThat(accessOnly.expireAfterWrite()).isEmpty();

        CaffeineCacheConfig config = new CaffeineCacheConfig();
        Caffeine<Object, Object> first = Caffeine.newBuilder();
        // addDefaultCache ignores null and keeps the first non-null builder it is given, so the
        // third call does not replace first.
        config.addDefaultCache(null);
        config.addDefaultCache(first);
        config.addDefaultCache(Caffeine.newBuilder());
        assertThat(config.getDefaultCache()).isSameAs(first);
        // With nothing added, the default builder is bounded at 300 but expires 120 s after
        // access, not after write as CaffeineBuilder's default does.
        Policy<Object, Object> fallback = new CaffeineCacheConfig().getDefaultCache().build().policy();
        assertThat(fallback.eviction().orElseThrow().getMaximum()).isEqualTo(300);
        assertThat(fallback.expireAfterAccess().orElseThrow().getExpiresAfter(TimeUnit.SECONDS)).isEqualTo(120);
    }

    @Test
    void l2CacheStoresNothingOnLoaderFailureKeepsPresentValuesAndFiltersMessages() {
        List<CacheMessage> sent = new ArrayList<>();
        ConcurrentMapCache first = new ConcurrentMapCache("c");
        ConcurrentMapCache second = new ConcurrentMapCache("c");
        // Both levels are plain map caches named "c", and the last argument collects every message
        // the cache sends into sent.
        L2Cache cache = new L2Cache("c", "t", first, second, sent::add);

        // The loader's IOException comes back wrapped in ValueRetrievalException, and neither
        // level stores anything for "k".
        assertThatThrownBy(() -> cache.get("k", () -> {
            throw new IOException("down");
        })).isInstanceOf(Cache.ValueRetrievalException.class).hasRootCauseMessage("down");
        assertThat(first.get("k")).isNull();
        assertThat(second.get("k")).isNull();

        // With "old" already in the second level, putIfAbsent returns it, leaves it unchanged,
        // copies nothing into the first level and sends no message.
        second.put("k", "old");
        assertThat(cache.putIfAbsent("k", "new").get()).isEqualTo("old");
        assertThat(second.get("k").get()).isEqualTo("old");
        assertThat(first.get("k")).isNull();
        assertThat(sent).isEmpty();

        first.put("k", "old");
        // Neither message evicts the first-level entry. One carries another cache name, and the
        // other carries this cache's own hashCode as sender.
        cache.clearCache(new CacheMessage("other", "k", cache.hashCode() + 1, "t"));
        cache.clearCache(new CacheMessage("c", "k", cache.hashCode(), "t"));
        assertThat(first.get("k")).isNotNull();
    }

    @Test
    void listenerDecodesMessagesWithJdkAndJsonSerializers() {
        // The loop runs the same round trip once with the JDK serializer and once with the JSON
        // serializer from JacksonConfig.
        List<RedisSerializer<Object>> serializers = List.of(new JdkSerializationRedisSerializer(),
                new JacksonConfig.RedisConfig().myRedisSerializer());
        for (RedisSerializer<Object> serializer : serializers) {
            RedisTemplate<Object, Object> template = new RedisTemplate<>();
            template.setValueSerializer(serializer);
            CaffeineCacheManager local = new CaffeineCacheManager();
            RedisCaffeineL2CacheManager manager = new RedisCaffeineL2CacheManager(new L2CacheProperties(), template,
                    local, new ConcurrentMapCacheManager());
            local.getCache("c").put("k", "v");
            // The message is encoded with the same serializer the template uses. The listener
            // decodes it through the template, and the evicted local "k" shows the message was
            // understood.
            byte[] body = serializer.serialize(new CacheMessage("c", "k", 1, "t"));
            new CacheMessageRedisListener(template, manager).onMessage(new DefaultMessage("t".getBytes(), body), null);
            assertThat(local.getCache("c").get("k")).isNull();
        }
    }

    @Test
    void cachingConfigurerServesFromOrderedManagersSkippingMissingNames() {
        // dynamic creates any cache on demand, while onlyB holds only the fixed name "b".
        ConcurrentMapCacheManager dynamic = new ConcurrentMapCacheManager();
        ConcurrentMapCacheManager onlyB = new ConcurrentMapCacheManager("b");
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        beanFactory.registerSingleton("dynamic", dynamic);
        beanFactory.registerSingleton("onlyB", onlyB);
        CacheConfigProperties properties = new CacheConfigProperties();
        // "missing" names no bean and is skipped without failing. "b" comes from onlyB because it
        // is listed first, and "a", which onlyB lacks, falls through to dynamic.
        properties.setOrders(new String[]{"missing", "onlyB", "dynamic"});
        CachingConfigurer configurer = new CachingConfigurer();
        // The fields are set by reflection because no context injects them here.
        ReflectionTestUtils.setField(configurer, "cacheConfigProperties", properties);
        ReflectionTestUtils.setField(configurer, "beanFactory", beanFactory);

        CacheManager cacheManager = configurer.cacheManager();
        assertThat(cacheManager.getCache("b")).isSameAs(onlyB.getCache("b"));
        assertThat(cacheManager.getCache("a")).isSameAs(dynamic.getCache("a"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void registrarCollectsPublicMethodAnnotationsOnlyForCachingImporters() {
        // The resource loader, class loader and environment are supplied by hand, as the container
        // would for a registrar.
        BindScannerRegistrar registrar = new BindScannerRegistrar();
        registrar.setResourceLoader(new DefaultResourceLoader());
        registrar.setBeanClassLoader(getClass().getClassLoader());
        registrar.setEnvironment(new StandardEnvironment());
        SimpleBeanDefinitionRegistry registry = new SimpleBeanDefinitionRegistry();

        // An importer without @EnableCaching registers no bean definitions at all.
        registrar.registerBeanDefinitions(AnnotationMetadata.introspect(ImporterWithoutCaching.class), registry);
        assertThat(registry.getBeanDefinitionCount()).isZero();

        registrar.registerBeanDefinitions(AnnotationMetadata.introspect(Importer.class), registry);
        // The scan puts the set of found annotations into constructor argument 0 of
        // "annotationConfigCacheBuilder". The two equal "same" annotations collapse to one entry,
        // and package-private "hidden" is left out.
        Set<CacheSimpleConfig> configs = (Set<CacheSimpleConfig>) registry.getBeanDefinition("annotationConfigCacheBuilder")
                .getConstructorArgumentValues().getIndexedArgumentValues().get(0).getValue();
        assertThat(configs).extracting(CacheSimpleConfig::cacheName).containsExactly("same");
    }

    @EnableCaching
    @ComponentScan(basePackages = "com.github.welmemex.bootfastconfig.cache")
    static class Importer {
    }

    @ComponentScan(basePackages = "com.github.welmemex.bootfastconfig.cache")
    static class ImporterWithoutCaching {
    }

    /**
     * The class is public and static so the package scan reaches it, while only its public methods
     * count.
     */
    public static class Annotated {
        @CacheSimpleConfig(cacheName = "same")
        public void one() {
        }

        @CacheSimpleConfig(cacheName = "same")
        public void two() {
        }

        @CacheSimpleConfig(cacheName = "hidden")
        void notPublic() {
        }
    }
}
