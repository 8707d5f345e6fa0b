/*
 * Jackson settings of the application's ObjectMapper: java.util.Date is written and read as
 * yyyy-MM-dd HH:mm:ss in the JVM's default time zone. Boot keeps building the ObjectMapper, so its
 * modules and @JsonComponent beans still apply. The nested RedisConfig gives the cache package the
 * Jackson serializer it stores values with.
 */
package com.github.welmemex.bootfastconfig.jackson;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.TimeZone;

import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

public class JacksonConfig {

    /**
     * 日期格式
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Bean
    public Jackson2ObjectMapperBuilderCustomizer dateFormatCustomizer() {
        return builder -> builder.simpleDateFormat(DATE_PATTERN).timeZone(TimeZone.getDefault());
    }

    /**
     * The serializer that cache.redis.RedisConfig injects as myRedisSerializer: JSON that records
     * each value's class, so cached objects, java.time values included, read back as their own types.
     */
    public static class RedisConfig {

        @Bean("myRedisSerializer")
        public RedisSerializer<Object> myRedisSerializer() {
            return new GenericJackson2JsonRedisSerializer().configure(objectMapper -> objectMapper.registerModule(new JavaTimeModule()));
        }
    }
}
