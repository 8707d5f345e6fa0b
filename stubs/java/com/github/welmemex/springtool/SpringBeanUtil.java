/*
 * Stand-in for SpringBeanUtil of the maker's separate springtool library, which cannot be had
 * here: a bean that keeps the ApplicationContext so that static code can ask it for beans. It
 * registers itself through its auto-configuration entry in stubs/resources.
 */
package com.github.welmemex.springtool;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@AutoConfiguration
public class SpringBeanUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
