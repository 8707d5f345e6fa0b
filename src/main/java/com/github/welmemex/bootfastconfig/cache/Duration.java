/*
 * A mutable pair of a length and a TimeUnit. The no-argument constructor leaves the length at 60
 * and the unit null, so the unit must be set before the length can be read as a period of time.
 */
package com.github.welmemex.bootfastconfig.cache;

import java.util.concurrent.TimeUnit;

public class Duration {
    public Duration(final long duration, final TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    public Duration() {
    }

    /**
     * 过期时间
     */
    private long duration=60L;

    /**
     * 单位
     */
    private TimeUnit unit;

    public long getDuration() {
        return duration;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public void setUnit(final TimeUnit unit) {
        this.unit = unit;
    }
}
