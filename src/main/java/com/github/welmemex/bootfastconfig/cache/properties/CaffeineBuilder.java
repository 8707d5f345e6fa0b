/*
 * Holds cache tuning values with defaults and turns them into a Caffeine builder. Each call to
 * Builder() starts a fresh builder and applies only the settings that are non-null, so changes
 * made through the chained setters take effect on the next call. Duration pairs an amount with a
 * TimeUnit for the two expiry settings.
 */
package com.github.welmemex.bootfastconfig.cache.properties;

import com.github.benmanes.caffeine.cache.Caffeine;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.concurrent.TimeUnit;

@Data
@Accessors(chain = true)
public class CaffeineBuilder {

    /**
     * With these defaults, an unconfigured instance yields a cache with initial capacity 100, at
     * most 300 entries, and expiry 120 seconds after last access.
     */
    private Integer initialCapacity = 100;
    private Long maximumSize = 300L;
    /**
     * Because maximumSize defaults to 300, this weight limit is applied only once maximumSize is
     * set to null.
     */
    private Long maximumWeight;
    private Duration expireAfterAccess = new Duration(120, TimeUnit.SECONDS);
    private Duration expireAfterWrite;

    /**
     * Only one of maximumSize or maximumWeight is applied; maximumSize takes precedence when both are set.
     */
    public Caffeine Builder() {
        var caffeine = Caffeine.newBuilder();

        if (this.initialCapacity != null)
            caffeine.initialCapacity(initialCapacity);
        if (this.expireAfterAccess != null)
            caffeine.expireAfterAccess(this.expireAfterAccess.getDuration(), this.expireAfterAccess.getUnit());
        if (this.expireAfterWrite != null)
            caffeine.expireAfterWrite(this.expireAfterWrite.getDuration(), this.expireAfterWrite.getUnit());

        // only one of the two size limits is set on the builder
        if (this.maximumSize != null)
            caffeine.maximumSize(this.maximumSize);
        else if (this.maximumWeight != null)
            caffeine.maximumWeight(this.maximumWeight);
        return caffeine;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public class Duration {

        public Duration(final long duration, final TimeUnit unit) {
            this.duration = duration;
            this.unit = unit;
        }

        public Duration() {

        }

        /**
         * The no-arg constructor leaves the amount at 60 and the unit unset until setUnit is
         * called.
         */
        private long duration = 60;
        private TimeUnit unit;

    }
}
