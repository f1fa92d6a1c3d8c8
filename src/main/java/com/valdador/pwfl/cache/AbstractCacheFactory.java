/*
 * Builds Guava-backed caches from configuration objects and wraps each in GuavaPlusWorkflowCache,
 * except temp-file caches, which become LocalTempFilePlusWorkflowCache. Each create method starts
 * a fresh CacheBuilder and copies only the settings that are non-null in its config. It then
 * builds a loading cache when a load function is set, or a plain cache otherwise. The factory
 * keeps no fields, so created caches share no state through it.
 */
package com.valdador.pwfl.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.Weigher;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.HybridCacheConfig;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.cache.guava.GuavaPlusWorkflowCache;
import com.valdador.pwfl.cache.guava.LocalTempFilePlusWorkflowCache;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;

@Slf4j
public abstract class AbstractCacheFactory implements CacheFactory {

    @Override
    public <K, V> PlusWorkflowCache<K, V> createCache(final SystemCacheId id, final DefaultCacheConfig<K, V> config) {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        if (config.getMaximumSize() != null) {
            cacheBuilder.maximumSize(config.getMaximumSize());
        }
        if (config.getExpireAfterWrite() != null) {
            cacheBuilder.expireAfterWrite(config.getExpireAfterWrite());
        }
        // With a load function, a missing key is computed on demand through the loader. The cast
        // is unchecked, so a function returning another type fails only where the value is later
        // used as V.
        final Cache<K, V> cache = config.getLoadFunction() != null
                ? cacheBuilder.build(
                new CacheLoader<K, V>() {
                    @SuppressWarnings("unchecked")
                    public V load(final K key) throws Exception {
                        return (V) config.getLoadFunction().load(key);
                    }
                })
                : cacheBuilder.build();
        return new GuavaPlusWorkflowCache<>(cache);
    }

    /**
     * Only write expiry is copied from the config here, so this method sets no size bound on the
     * cache.
     */
    @Override
    public <K, V> PlusWorkflowHybridCache<K, V> createHybridCache(final SystemCacheId accessCacheId,
                                                                  final SystemCacheId dataCacheId,
                                                                  final HybridCacheConfig<K, V> config) {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        if (config.getExpireAfterWrite() != null) {
            cacheBuilder.expireAfterWrite(config.getExpireAfterWrite());
        }

        final Cache<K, V> cache = config.getLoadFunction() != null
                ? cacheBuilder.build(
                new CacheLoader<K, V>() {
                    @SuppressWarnings("unchecked")
                    public V load(final K key) throws Exception {
                        return (V) config.getLoadFunction().load(key);
                    }
                })
                : cacheBuilder.build();
        return new GuavaPlusWorkflowCache<>(cache);
    }

    @Override
    public <K, V> PlusWorkflowCache<K, V> createInMemoryCache(final SystemCacheId id, final InMemoryCacheConfig<K, V> config) {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        if (config.getMaximumSize() != null) {
            cacheBuilder.maximumSize(config.getMaximumSize());
        }
        if (config.getExpireAfterWrite() != null) {
            cacheBuilder.expireAfterWrite(config.getExpireAfterWrite());
        }
        if (config.getExpireAfterRead() != null) {
            cacheBuilder.expireAfterAccess(config.getExpireAfterRead());
        }
        // Guava allows refreshAfterWrite only on a loading cache, so this setting also needs a
        // load function or building fails.
        if (config.getRefreshAfterWrite() != null) {
            cacheBuilder.refreshAfterWrite(config.getRefreshAfterWrite());
        }
        // Guava rejects a builder that has both maximumSize and maximumWeight, and requires a
        // weigher whenever maximumWeight is set, so a config must pair these settings or building
        // fails.
        if (config.getMaximumWeight() != null) {
            cacheBuilder.maximumWeight(config.getMaximumWeight());
        }
        if (config.getConcurrencyLevel() != null) {
            cacheBuilder.concurrencyLevel(config.getConcurrencyLevel());
        }
        if (config.getWeigher() != null) {
            // The lambda adapts the config's weigher to Guava's Weigher type and calls the config
            // getter on every weighing.
            Weigher<? super K, ? super V> weigher = (k, v) -> config.getWeigher().weigh(k, v);
            cacheBuilder.weigher(weigher);
        }

        // Computed once when the cache is built. A load failure is logged only when refresh is
        // configured and ignoreRefreshWarns is null or false.
        boolean shouldLogLoadingException = config.getRefreshAfterWrite() != null && BooleanUtils.isNotTrue(config.getIgnoreRefreshWarns());

        final Cache<K, V> cache = config.getLoadFunction() != null
                ? cacheBuilder.build(
                new CacheLoader<K, V>() {
                    @SuppressWarnings("unchecked")
                    public V load(final K key) throws Exception {
                        try {
                            return (V) config.getLoadFunction().load(key);
                        } catch (Exception e) {
                            if (shouldLogLoadingException) {
                                log.warn("Could not load value for cache [{}] by key [{}]", id.getKey(), key, e);
                            }
                            // Rethrown after logging so Guava still treats the load as failed.
                            throw e;
                        }
                    }
                })
                : cacheBuilder.build();
        return new GuavaPlusWorkflowCache<K, V>(cache);
    }

    /**
     * Only the id's key is used; it becomes the directory name under the working directory.
     */
    @Override
    public PlusWorkflowTempFileCache createTempFileCache(final SystemCacheId id, final TempFileCacheConfig config) {
        return new LocalTempFilePlusWorkflowCache(id.getKey());
    }
}
