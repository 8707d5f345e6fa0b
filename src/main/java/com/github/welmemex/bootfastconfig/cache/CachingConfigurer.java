/*
 * Tells @EnableCaching which cache manager to use, since the context holds three. Its manager looks
 * a cache up in the managers named by fastconfig.cache.orders, in that order, and serves the first
 * one found; names that the context does not hold are skipped.
 */
package com.github.welmemex.bootfastconfig.cache;

import com.github.welmemex.bootfastconfig.cache.properties.CacheConfigProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.support.CompositeCacheManager;

public class CachingConfigurer extends CachingConfigurerSupport {

    @Autowired
    private CacheConfigProperties cacheConfigProperties;
    @Autowired
    private BeanFactory beanFactory;

    @Override
    public CacheManager cacheManager() {
        List<CacheManager> cacheManagers = new ArrayList<>();
        for (String order : cacheConfigProperties.getOrders()) {
            if (beanFactory.containsBean(order)) {
                cacheManagers.add(beanFactory.getBean(order, CacheManager.class));
            }
        }
        return new CompositeCacheManager(cacheManagers.toArray(new CacheManager[0]));
    }
}
