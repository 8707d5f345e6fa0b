/*
 * Jackson set up by annotation: Boot's JsonComponentModule registers the nested serializer and
 * deserializer, which write and read LocalDateTime in JacksonConfig's pattern.
 */
package com.github.welmemex.bootfastconfig.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class AnnotationJackson {

    /**
     * DateTimeFormatter is immutable and thread-safe, so both nested classes share one instance
     * across concurrent requests.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(JacksonConfig.DATE_PATTERN);

    public static class LocalDateTimeSerializer extends JsonSerializer<LocalDateTime> {
        @Override
        public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // Example: 2024-01-02T03:04:05.678 is written as "2024-01-02 03:04:05". Fractional
            // seconds are dropped, so a value read back loses them.
            gen.writeString(FORMATTER.format(value));
        }
    }

    public static class LocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {
        @Override
        public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The text must match the pattern exactly; an ISO form such as "2024-01-02T03:04:05"
            // makes parse throw DateTimeParseException.
            return LocalDateTime.parse(p.getValueAsString(), FORMATTER);
        }
    }
}
