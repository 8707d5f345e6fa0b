/*
 * Declares a cache's name, expiry and size on a type or method, and BindScannerRegistrar collects
 * these annotations from scanned classes at startup. The default expiry is 2 * 60 = 120 in
 * MINUTES, which is two hours, and the default maximum size is 300.
 */
package com.github.welmemex.bootfastconfig.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface CacheSimpleConfig {
    /**
     * 缓存名称
     * @return
     */
    String cacheName() default "";

    /**
     * 过期时间
     * @return
     */
    long duration() default 2 * 60L;

    /**
     * 时间单位 默认：分钟
     * @return
     */
    TimeUnit unit() default TimeUnit.MINUTES;

    /**
     * 缓存空间大小
     * @return
     */
    long maximumSize() default 300L;
}
