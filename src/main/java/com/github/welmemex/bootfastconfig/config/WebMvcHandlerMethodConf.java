/*
 * MVC argument handling: handler methods take java.util.Date arguments written in JacksonConfig's
 * pattern, yyyy-MM-dd HH:mm:ss.
 */
package com.github.welmemex.bootfastconfig.config;

import com.github.welmemex.bootfastconfig.jackson.JacksonConfig;

import org.springframework.format.FormatterRegistry;
import org.springframework.format.datetime.DateFormatter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class WebMvcHandlerMethodConf implements WebMvcConfigurer {

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addFormatter(new DateFormatter(JacksonConfig.DATE_PATTERN));
    }
}
