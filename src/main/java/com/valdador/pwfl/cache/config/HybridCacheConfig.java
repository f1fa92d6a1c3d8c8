package com.valdador.pwfl.cache.config;

import com.valdador.pwfl.cache.CacheValueLoader;

import java.time.Duration;

import lombok.Getter;

/**
 * Settings of a hybrid cache; unset fields leave that limit or loader off.
 * <p>
 * The builder's build() takes its key and value types from where the config is used, so
 * {@code builder()...build()} can be passed straight to the cache factory.
 */
@Getter
public class HybridCacheConfig<K, V> {

    private Duration expireAfterWrite;
    private CacheValueLoader<? super K, ? extends V> loadFunction;

    public static <K, V> HybridCacheConfigBuilder<K, V> builder() {
        return new HybridCacheConfigBuilder<>();
    }

    public static class HybridCacheConfigBuilder<K, V> {

        private Duration expireAfterWrite;
        private CacheValueLoader<? super K, ? extends V> loadFunction;

        public HybridCacheConfigBuilder<K, V> expireAfterWrite(Duration expireAfterWrite) {
            this.expireAfterWrite = expireAfterWrite;
            return this;
        }

        public HybridCacheConfigBuilder<K, V> loadFunction(CacheValueLoader<? super K, ? extends V> loadFunction) {
            this.loadFunction = loadFunction;
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <K2 extends K, V2 extends V> HybridCacheConfig<K2, V2> build() {
            HybridCacheConfig config = new HybridCacheConfig();
            config.expireAfterWrite = expireAfterWrite;
            config.loadFunction = (CacheValueLoader) loadFunction;
            return config;
        }
    }
}
