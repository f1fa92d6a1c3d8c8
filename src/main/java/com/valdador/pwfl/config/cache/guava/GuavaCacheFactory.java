/*
 * Turns a CacheConfig into a Guava cache wrapped in GuavaCacheAdapter, and is exposed to Spring as
 * a configuration bean. Each non-null setting is applied to one CacheBuilder, and null settings
 * leave Guava's defaults. A loading cache is built when a load function is given, otherwise a
 * plain cache.
 */
package com.valdador.pwfl.config.cache.guava;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.valdador.pwfl.config.cache.CacheConfig;
import com.valdador.pwfl.config.cache.CacheFactory;
import com.valdador.pwfl.config.cache.PlusWorkflowCache;

import org.springframework.context.annotation.Configuration;

@Configuration
class GuavaCacheFactory implements CacheFactory {

    @Override
    public <K, V> PlusWorkflowCache<K, V> createCache(String name, CacheConfig<K, V> config) {
        var cacheBuilder = CacheBuilder.newBuilder();

        if (config.getMaximumSize() != null) {
            cacheBuilder.maximumSize(config.getMaximumSize());
        }
        if (config.getExpireAfterWrite() != null) {
            cacheBuilder.expireAfterWrite(config.getExpireAfterWrite());
        }
        if (config.getExpireAfterRead() != null) {
            // expireAfterRead maps to Guava's expireAfterAccess, so both reads and writes restart
            // an entry's timer.
            cacheBuilder.expireAfterAccess(config.getExpireAfterRead());
        }

        Cache<K, V> cache;
        if (config.getLoadFunction() != null) {
            cache = cacheBuilder.build(
                    new CacheLoader<>() {
                        @Override
                        public V load(K key) {
                            // Guava rejects a null result from the loader with
                            // InvalidCacheLoadException.
                            return config.getLoadFunction().apply(key);
                        }
                    });
        } else {
            cache = cacheBuilder.build();
        }

        return new GuavaCacheAdapter<>(cache);
    }

}
