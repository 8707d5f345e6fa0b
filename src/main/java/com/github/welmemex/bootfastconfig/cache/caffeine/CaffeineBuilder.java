/*
 * Holds the Caffeine settings for one cache and turns them into a named Spring CaffeineCache
 * through get(). When a field is unset, the getters supply defaults: initial capacity 100, maximum
 * size 300 when neither size nor weight is set, and a 120-second write expiry when neither expiry
 * is set. get() reads every setting through these getters, so the defaults apply at build time.
 * equals, hashCode and toString also use the defaulted values rather than the raw fields. Settings
 * come from chained setters, the all-args constructor or the nested CaffeineBuilderBuilder.
 */
package com.github.welmemex.bootfastconfig.cache.caffeine;

import com.github.welmemex.bootfastconfig.cache.CacheBuilder;
import com.github.welmemex.bootfastconfig.cache.Duration;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.caffeine.CaffeineCache;

public class CaffeineBuilder implements CacheBuilder<CaffeineCache> {
    /**
     * Every setting may be null, and null means unset. Some of the getters below replace null with
     * a default.
     */
    private Integer initialCapacity;
    private Long maximumSize;
    private Long maximumWeight;
    private Duration expireAfterAccess;
    /**
     * 自定义值过期时间
     */
    private Duration expireAfterWrite;

    private static final Duration DEFAULT_EXPIRE_AFTER_WRITE = new Duration(120L, TimeUnit.SECONDS);

    /**
     * Becomes the name of the built CaffeineCache. MyCaffeineCacheManager registers the cache
     * under this name.
     */
    private String name;

    public Integer getInitialCapacity() {
        // Never returns null, so get() always calls initialCapacity.
        if (null == initialCapacity) {
            //默认值为 100
            return 100;
        }
        return initialCapacity;
    }

    public Long getMaximumSize() {
        // The default applies only when weight is also unset. With size null and weight 1000, this
        // returns null and get() uses the weight 1000. With both null, it returns 300.
        if (null == maximumWeight && null == maximumSize) {
            //若不设定最大容量及权重，则最大容量默认为 300
            return 300L;
        }
        return maximumSize;
    }

    public Long getMaximumWeight() {
        return maximumWeight;
    }

    public Duration getExpireAfterAccess() {
        return expireAfterAccess;
    }

    public Duration getExpireAfterWrite() {
        // Returns the shared default without storing it, so setting expireAfterAccess later
        // leaves expireAfterWrite unset.
        if (null == expireAfterAccess && null == expireAfterWrite) {
            //若都不设定，write默认值则为120秒
            return DEFAULT_EXPIRE_AFTER_WRITE;
        }
        return expireAfterWrite;
    }

    @Override
    public CaffeineCache get() {
        Caffeine caffeineBuilder = Caffeine.newBuilder();
        if (null != getInitialCapacity()) {
            caffeineBuilder.initialCapacity(getInitialCapacity());
        }
        if (null != getExpireAfterAccess()) {
            caffeineBuilder.expireAfterAccess(getExpireAfterAccess().getDuration(), getExpireAfterAccess().getUnit());
        }
        // If only expireAfterAccess is set, this returns null and only access expiry applies. If
        // both are set, Caffeine gets both.
        if (null != getExpireAfterWrite()) {
            caffeineBuilder.expireAfterWrite(getExpireAfterWrite().getDuration(), getExpireAfterWrite().getUnit());
        }
        // Size takes priority. Weight reaches Caffeine only when maximumSize is null and
        // maximumWeight is set, because the size default is skipped in that case.
        if (null != getMaximumSize()) {
            caffeineBuilder.maximumSize(getMaximumSize());
        } else if (null != getMaximumWeight()) {
            caffeineBuilder.maximumWeight(getMaximumWeight());
        }
        // Every call builds a new, empty Caffeine store, so two get() calls never share entries.
        return new CaffeineCache(name, caffeineBuilder.build());
    }
    public static CaffeineBuilderBuilder builder() {
        return new CaffeineBuilderBuilder();
    }

    @Override
    public String getName() {
        return name;
    }

    public CaffeineBuilder setInitialCapacity(final Integer initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    public CaffeineBuilder setMaximumSize(final Long maximumSize) {
        this.maximumSize = maximumSize;
        return this;
    }

    public CaffeineBuilder setMaximumWeight(final Long maximumWeight) {
        this.maximumWeight = maximumWeight;
        return this;
    }

    public CaffeineBuilder setExpireAfterAccess(final Duration expireAfterAccess) {
        this.expireAfterAccess = expireAfterAccess;
        return this;
    }

    public CaffeineBuilder setExpireAfterWrite(final Duration expireAfterWrite) {
        this.expireAfterWrite = expireAfterWrite;
        return this;
    }

    public CaffeineBuilder setName(final String name) {
        this.name = name;
        return this;
    }

    /**
     * Compares the getter values, not the fields. An unset initialCapacity therefore equals an
     * explicit 100.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CaffeineBuilder)) return false;
        final CaffeineBuilder other = (CaffeineBuilder) o;
        // Lets a subclass that overrides canEqual refuse equality, which keeps the comparison
        // symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$initialCapacity = this.getInitialCapacity();
        final Object other$initialCapacity = other.getInitialCapacity();
        if (this$initialCapacity == null ? other$initialCapacity != null : !this$initialCapacity.equals(other$initialCapacity))
            return false;
        final Object this$maximumSize = this.getMaximumSize();
        final Object other$maximumSize = other.getMaximumSize();
        if (this$maximumSize == null ? other$maximumSize != null : !this$maximumSize.equals(other$maximumSize))
            return false;
        final Object this$maximumWeight = this.getMaximumWeight();
        final Object other$maximumWeight = other.getMaximumWeight();
        if (this$maximumWeight == null ? other$maximumWeight != null : !this$maximumWeight.equals(other$maximumWeight))
            return false;
        final Object this$expireAfterAccess = this.getExpireAfterAccess();
        final Object other$expireAfterAccess = other.getExpireAfterAccess();
        if (this$expireAfterAccess == null ? other$expireAfterAccess != null : !this$expireAfterAccess.equals(other$expireAfterAccess))
            return false;
        final Object this$expireAfterWrite = this.getExpireAfterWrite();
        final Object other$expireAfterWrite = other.getExpireAfterWrite();
        if (this$expireAfterWrite == null ? other$expireAfterWrite != null : !this$expireAfterWrite.equals(other$expireAfterWrite))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CaffeineBuilder;
    }

    @Override
    public int hashCode() {
        // Mixes each getter value with the prime 59 and uses 43 for null. It reads the same
        // defaulted values as equals, so objects that compare equal get equal hashes.
        final int PRIME = 59;
        int result = 1;
        final Object $initialCapacity = this.getInitialCapacity();
        result = result * PRIME + ($initialCapacity == null ? 43 : $initialCapacity.hashCode());
        final Object $maximumSize = this.getMaximumSize();
        result = result * PRIME + ($maximumSize == null ? 43 : $maximumSize.hashCode());
        final Object $maximumWeight = this.getMaximumWeight();
        result = result * PRIME + ($maximumWeight == null ? 43 : $maximumWeight.hashCode());
        final Object $expireAfterAccess = this.getExpireAfterAccess();
        result = result * PRIME + ($expireAfterAccess == null ? 43 : $expireAfterAccess.hashCode());
        final Object $expireAfterWrite = this.getExpireAfterWrite();
        result = result * PRIME + ($expireAfterWrite == null ? 43 : $expireAfterWrite.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the defaulted values, so an unset field shows up as its default.
        return "CaffeineBuilder(initialCapacity=" + this.getInitialCapacity() + ", maximumSize=" + this.getMaximumSize() + ", maximumWeight=" + this.getMaximumWeight() + ", expireAfterAccess=" + this.getExpireAfterAccess() + ", expireAfterWrite=" + this.getExpireAfterWrite() + ", name=" + this.getName() + ")";
    }

    /**
     * Stores the values unchanged. The defaults come later, from the getters.
     */
    public CaffeineBuilder(final Integer initialCapacity, final Long maximumSize, final Long maximumWeight, final Duration expireAfterAccess, final Duration expireAfterWrite, final String name) {
        this.initialCapacity = initialCapacity;
        this.maximumSize = maximumSize;
        this.maximumWeight = maximumWeight;
        this.expireAfterAccess = expireAfterAccess;
        this.expireAfterWrite = expireAfterWrite;
        this.name = name;
    }

    /**
     * Leaves every setting null, so all defaults apply until a setter is called.
     */
    public CaffeineBuilder() {
    }

    /**
     * Fluent builder that collects raw values without any defaults and passes them to the all-args
     * constructor in build().
     */
    public static class CaffeineBuilderBuilder {
        private Integer initialCapacity;
        private Long maximumSize;
        private Long maximumWeight;
        private Duration expireAfterAccess;
        private Duration expireAfterWrite;
        private String name;

        /**
         * Package-private; callers get an instance through CaffeineBuilder.builder().
         */
        CaffeineBuilderBuilder() {
        }

        public CaffeineBuilderBuilder initialCapacity(final Integer initialCapacity) {
            this.initialCapacity = initialCapacity;
            return this;
        }

        public CaffeineBuilderBuilder maximumSize(final Long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        public CaffeineBuilderBuilder maximumWeight(final Long maximumWeight) {
            this.maximumWeight = maximumWeight;
            return this;
        }

        public CaffeineBuilderBuilder expireAfterAccess(final Duration expireAfterAccess) {
            this.expireAfterAccess = expireAfterAccess;
            return this;
        }

        public CaffeineBuilderBuilder expireAfterWrite(final Duration expireAfterWrite) {
            this.expireAfterWrite = expireAfterWrite;
            return this;
        }

        public CaffeineBuilderBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public CaffeineBuilder build() {
            return new CaffeineBuilder(initialCapacity, maximumSize, maximumWeight, expireAfterAccess, expireAfterWrite, name);
        }

        public String toString() {
            return "CaffeineBuilder.CaffeineBuilderBuilder(initialCapacity=" + this.initialCapacity + ", maximumSize=" + this.maximumSize + ", maximumWeight=" + this.maximumWeight + ", expireAfterAccess=" + this.expireAfterAccess + ", expireAfterWrite=" + this.expireAfterWrite + ", name=" + this.name + ")";
        }
    }
}
