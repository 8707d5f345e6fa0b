/*
 * Thread pool settings, each with a default that applies when fastconfig.async leaves it unset;
 * NativeAsyncTaskExecutePool reads every one of them when it builds the async executor.
 */
package com.github.welmemex.bootfastconfig.config;

import lombok.Data;

/**
 * 异步线程池配置, bound from fastconfig.async
 */
@Data
public class PropertiesNativeAsyncTaskExecutePoolCfig {
    private int corePoolSize = 5;
    private int maxPoolSize = 10;
    private int queueCapacity = 100;
    private int keepAliveSeconds = 60;
    private String threadNamePrefix = "async-";
}
