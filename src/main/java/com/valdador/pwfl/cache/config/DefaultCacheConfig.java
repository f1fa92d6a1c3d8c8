package com.valdador.pwfl.cache.config;

import com.valdador.pwfl.cache.CacheValueLoader;

import java.time.Duration;

import lombok.Getter;

/**
 * Settings of a cache kept by the chosen backend; unset fields leave that limit or loader off.
 * <p>
 * The builder's build() takes its key and value types from where the config is used, so
 * {@code builder()...build()} can be passed straight to the cache factory.
 */
@Getter
public class DefaultCacheConfig<K, V> {

    private Long maximumSize;
    private Duration expireAfterWrite;
    private CacheValueLoader<? super K, ? extends V> loadFunction;

    public static <K, V> DefaultCacheConfigBuilder<K, V> builder() {
        return new DefaultCacheConfigBuilder<>();
    }

    public static class DefaultCacheConfigBuilder<K, V> {

        private Duration expireAfterWrite;
        private CacheValueLoader<? super K, ? extends V> loadFunction;

        public DefaultCacheConfigBuilder<K, V> expireAfterWrite(Duration expireAfterWrite) {
            this.expireAfterWrite = expireAfterWrite;
            return this;
        }

        /**
         * The loader's key type may be narrower than the builder's (e.g. a method reference taking
         * the cache's key class); the built config carries the target's types.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <K2 extends K, V2 extends V> DefaultCacheConfigBuilder<K, V> loadFunction(CacheValueLoader<? super K2, ? extends V2> loadFunction) {
            this.loadFunction = (CacheValueLoader) loadFunction;
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <K2 extends K, V2 extends V> DefaultCacheConfig<K2, V2> build() {
            DefaultCacheConfig config = new DefaultCacheConfig();
            config.expireAfterWrite = expireAfterWrite;
            config.loadFunction = (CacheValueLoader) loadFunction;
            return config;
        }
    }
}
