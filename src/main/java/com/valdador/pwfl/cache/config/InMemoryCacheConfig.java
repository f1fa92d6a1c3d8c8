/*
 * Holds the settings of a local in-memory cache, filled through a separate builder that keeps each
 * value exactly as set. build() copies every builder field into a new config, so later builder
 * calls leave an already built config unchanged. Limits and flags are boxed types, so null marks a
 * setting that was never given.
 */
package com.valdador.pwfl.cache.config;

import com.valdador.pwfl.cache.CacheValueLoader;
import com.valdador.pwfl.cache.Weigher;

import java.time.Duration;

import lombok.Getter;

/**
 * Settings of a local in-memory cache; unset fields leave that limit or loader off. Maximum weight needs a weigher and excludes maximum size.
 * <p>
 * The builder's build() takes its key and value types from where the config is used, so
 * {@code builder()...build()} can be passed straight to the cache factory.
 */
@Getter
public class InMemoryCacheConfig<K, V> {

    private Long maximumSize;
    private Duration expireAfterWrite;
    private Duration expireAfterRead;
    private Duration refreshAfterWrite;
    private Long maximumWeight;
    private Integer concurrencyLevel;
    /**
     * The wildcards let a weigher written for wider key or value types serve this cache.
     */
    private Weigher<? super K, ? super V> weigher;
    private Boolean ignoreRefreshWarns;
    private CacheValueLoader<? super K, ? extends V> loadFunction;

    public static <K, V> InMemoryCacheConfigBuilder<K, V> builder() {
        return new InMemoryCacheConfigBuilder<>();
    }

    public static class InMemoryCacheConfigBuilder<K, V> {

        private Long maximumSize;
        private Duration expireAfterWrite;
        private Duration expireAfterRead;
        private Duration refreshAfterWrite;
        private Long maximumWeight;
        private Integer concurrencyLevel;
        /**
         * Kept without type arguments so that weigher() accepts any Weigher; build() casts it raw
         * to the config's key and value types.
         */
        private Weigher<?, ?> weigher;
        private Boolean ignoreRefreshWarns;
        private CacheValueLoader<? super K, ? extends V> loadFunction;

        /**
         * The primitive parameter is boxed, so once this is called the setting can no longer go
         * back to null; the same holds for maximumWeight and concurrencyLevel.
         */
        public InMemoryCacheConfigBuilder<K, V> maximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        public InMemoryCacheConfigBuilder<K, V> expireAfterWrite(Duration expireAfterWrite) {
            this.expireAfterWrite = expireAfterWrite;
            return this;
        }

        public InMemoryCacheConfigBuilder<K, V> expireAfterRead(Duration expireAfterRead) {
            this.expireAfterRead = expireAfterRead;
            return this;
        }

        public InMemoryCacheConfigBuilder<K, V> refreshAfterWrite(Duration refreshAfterWrite) {
            this.refreshAfterWrite = refreshAfterWrite;
            return this;
        }

        public InMemoryCacheConfigBuilder<K, V> maximumWeight(long maximumWeight) {
            this.maximumWeight = maximumWeight;
            return this;
        }

        public InMemoryCacheConfigBuilder<K, V> concurrencyLevel(int concurrencyLevel) {
            this.concurrencyLevel = concurrencyLevel;
            return this;
        }

        public InMemoryCacheConfigBuilder<K, V> weigher(Weigher<?, ?> weigher) {
            this.weigher = weigher;
            return this;
        }

        /**
         * Unlike the numeric setters, this takes a Boolean, so passing null puts the flag back to
         * unset.
         */
        public InMemoryCacheConfigBuilder<K, V> ignoreRefreshWarns(Boolean ignoreRefreshWarns) {
            this.ignoreRefreshWarns = ignoreRefreshWarns;
            return this;
        }

        public InMemoryCacheConfigBuilder<K, V> loadFunction(CacheValueLoader<? super K, ? extends V> loadFunction) {
            this.loadFunction = loadFunction;
            return this;
        }

        /**
         * K2 and V2 are inferred from the target. For example, builder().maximumSize(100).build()
         * passed where InMemoryCacheConfig<Long, String> is expected leaves the builder at Object,
         * Object and yields a config typed Long, String; the raw config and the casts below make
         * that compile.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <K2 extends K, V2 extends V> InMemoryCacheConfig<K2, V2> build() {
            InMemoryCacheConfig config = new InMemoryCacheConfig();
            config.maximumSize = maximumSize;
            config.expireAfterWrite = expireAfterWrite;
            config.expireAfterRead = expireAfterRead;
            config.refreshAfterWrite = refreshAfterWrite;
            config.maximumWeight = maximumWeight;
            config.concurrencyLevel = concurrencyLevel;
            config.weigher = (Weigher) weigher;
            config.ignoreRefreshWarns = ignoreRefreshWarns;
            config.loadFunction = (CacheValueLoader) loadFunction;
            return config;
        }
    }
}
