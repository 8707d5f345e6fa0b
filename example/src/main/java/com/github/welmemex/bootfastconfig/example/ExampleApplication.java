/*
 * An application that uses boot-fast-config: it imports the library and serves one GET endpoint
 * whose answer is cached in the "greetings" cache, declared with @CacheSimpleConfig.
 */
package com.github.welmemex.bootfastconfig.example;

import com.github.welmemex.bootfastconfig.BootAuotFastConfig;
import com.github.welmemex.bootfastconfig.cache.BindScannerRegistrar;
import com.github.welmemex.bootfastconfig.cache.CacheSimpleConfig;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication(scanBasePackages = "com.github.welmemex.bootfastconfig.example")
@EnableCaching
@Import({BootAuotFastConfig.class, BindScannerRegistrar.class})
@RestController
public class ExampleApplication {

    // Counts how often greeting's body really runs; a cached answer skips the body, so the number
    // in a reply shows whether it was computed or served from "greetings".
    private final AtomicInteger computations = new AtomicInteger();

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // With one parameter, the cache key is the path variable name itself, and cacheName matches
    // the @Cacheable name.
    @GetMapping("/greeting/{name}")
    @Cacheable("greetings")
    @CacheSimpleConfig(cacheName = "greetings", duration = 10, unit = TimeUnit.MINUTES, maximumSize = 100)
    public String greeting(@PathVariable String name) {
        // Example: the first GET /greeting/ann computes "Hello, ann (computation 1)", and repeats
        // return that cached string; /greeting/bob then computes and gets 2. AtomicInteger keeps
        // the numbers distinct under concurrent requests.
        return "Hello, " + name + " (computation " + computations.incrementAndGet() + ")";
    }
}
