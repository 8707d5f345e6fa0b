/*
 * Enables @Async and is the application's async executor: a thread pool built from the
 * fastconfig.async settings. An exception thrown by a void @Async method is logged.
 */
package com.github.welmemex.bootfastconfig.config;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@EnableAsync
public class NativeAsyncTaskExecutePool implements AsyncConfigurer {

    private static final Logger log = LoggerFactory.getLogger(NativeAsyncTaskExecutePool.class);

    /**
     * The pool is built from this bound settings bean, so its values must be set before Spring
     * asks for the executor.
     */
    @Autowired
    private PropertiesNativeAsyncTaskExecutePoolCfig config;

    @Override
    public Executor getAsyncExecutor() {
        // Core threads take tasks first, extra tasks wait in the queue, and the pool grows toward
        // maxPoolSize only once the queue is full. With defaults 5/100/10, the 106th concurrent
        // task starts a sixth thread.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(config.getCorePoolSize());
        executor.setMaxPoolSize(config.getMaxPoolSize());
        executor.setQueueCapacity(config.getQueueCapacity());
        executor.setKeepAliveSeconds(config.getKeepAliveSeconds());
        executor.setThreadNamePrefix(config.getThreadNamePrefix());
        // This executor is not a bean, so Spring never initializes it; initialize() creates the
        // underlying pool before any task arrives.
        executor.initialize();
        return executor;
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Only void @Async methods reach this handler, because a method that returns a future
        // reports its exception through that future. The log holds the method name and the stack
        // trace.
        return (ex, method, params) -> log.error("async method {} failed", method.getName(), ex);
    }
}
