/*
 * The JSON message converter of Spring MVC, on the application's ObjectMapper; as a bean, Boot puts
 * it among MVC's converters in place of its own.
 */
package com.github.welmemex.bootfastconfig.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class JsonHttpMessageConverter extends MappingJackson2HttpMessageConverter {

    public JsonHttpMessageConverter(ObjectMapper objectMapper) {
        super(objectMapper);
    }
}
