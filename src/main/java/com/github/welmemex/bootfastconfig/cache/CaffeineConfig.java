/*
 * Builds the Spring Caffeine cache manager bean. Caches come first from every CaffeineCacheConfig
 * bean, then from the grouped properties, and the CaffeineBuilder result becomes the spec for
 * caches made on demand. The nested manager looks names up in its own map before deferring to the
 * parent.
 */
package com.github.welmemex.bootfastconfig.cache;

import com.github.welmemex.bootfastconfig.cache.properties.CaffeineBuilder;
import com.github.welmemex.bootfastconfig.cache.properties.CaffeineCacheProperties;
import com.github.welmemex.bootfastconfig.expand.CaffeineCacheConfig;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.Cache;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;

/**
 * The configuration applies only when the Caffeine library is on the classpath.
 */
@ConditionalOnClass(Caffeine.class)
public class CaffeineConfig {
	/**
	 * Stays null when no CaffeineCacheConfig beans exist, which initCaffeineCache treats as
	 * nothing to register.
	 */
	@Autowired(required = false)
	private List<CaffeineCacheConfig> caffeineCacheConfigs;
	@Autowired
	private CaffeineCacheProperties caffeineCacheProperties;
	@Autowired
	private CaffeineBuilder caffeineBuilder;

	@Bean(value = CacheBeanNameConstant.CAFFEINE_CACHE_MANAGER)
	@ConditionalOnMissingBean(name = CacheBeanNameConstant.CAFFEINE_CACHE_MANAGER, value = CaffeineCacheManager.class)
	public CaffeineCacheManager caffeineCacheManager() {
		// 解析配置
		MyCaffeineCacheManager cacheManager = new MyCaffeineCacheManager();
		// This must run before the grouping step, because the Collection overload clears every
		// cache registered so far.
		cacheManager.addCaches(initCaffeineCache());
		// The lambda picks the Supplier overload; a repeated name keeps the later entry, and a
		// null grouping list adds nothing.
		cacheManager.addCaches(() -> caffeineCacheProperties.getCaffeineCacheGrouping() == null ? null : caffeineCacheProperties.getCaffeineCacheGrouping().stream().collect(Collectors.toMap(b -> b.getName(), b -> b.get(), (a, b) -> b)));
		Caffeine<Object, Object> builder = caffeineBuilder.Builder();
		cacheManager.setCaffeine(builder);
		return cacheManager;
	}

	Collection<CaffeineCache> initCaffeineCache() {
		if (this.caffeineCacheConfigs == null) {
			return null;
		}
		// Folds every config's collection into one HashSet, skipping configs that return null; the
		// set also drops equal cache objects.
		return this.caffeineCacheConfigs.stream().map(CaffeineCacheConfig::getCaffeineCaches)
				.reduce(new HashSet<CaffeineCache>(), (h, n) -> {
					if (n != null) {
						h.addAll(n);
					}
					return h;
				});
	}
	public class MyCaffeineCacheManager extends CaffeineCacheManager {
		/**
		 * This map is separate from the parent's internal map, and getCache checks it first.
		 */
		private final ConcurrentMap<String, Cache> cacheMap = new ConcurrentHashMap<>(16);
		MyCaffeineCacheManager(Map<String,Cache> cacheMap) {
			if (cacheMap == null) {
				return;
			}
			this.cacheMap.putAll(cacheMap);
		}
		MyCaffeineCacheManager() {
		}
		public void addCaches(Supplier<Map<String, Cache>> cacheMap) {
			Map<String, Cache> caches = cacheMap.get();
			if (caches == null) {
				return;
			}
			synchronized (this.cacheMap) {
				this.cacheMap.putAll(caches);
			}
		}
		public void addCaches(Map<String, CaffeineBuilder> caffeineCache) {
			if (caffeineCache == null) {
				return;
			}
			synchronized (this.cacheMap) {
				// Builds a fresh CaffeineCache for each entry, replacing any cache already held
				// under that name.
				caffeineCache.forEach(
						(k, v) -> this.cacheMap.put(k, new CaffeineCache(k, v.Builder().build())));
			}
		}
		public void addCaches(Collection<? extends Cache> caches) {
			if (caches == null) {
				return;
			}
			synchronized (this.cacheMap) {
				// Replaces rather than merges: earlier caches are discarded, and a later cache
				// with a repeated name wins.
				this.cacheMap.clear();
				Set<String> cacheNames = new LinkedHashSet<>(caches.size());
				for (Cache cache : caches) {
					String name = cache.getName();
					this.cacheMap.put(name, cache);
					cacheNames.add(name);
				}
			}
		}
		@Override
		public Cache getCache(String name) {
			Cache cache = this.cacheMap.get(name);
			if (cache == null) {
				// Unregistered names fall through to the parent, which can create a cache from the
				// builder set in caffeineCacheManager.
				return super.getCache(name);
			}
			return cache;
		}
	}
}
