package com.valdador.pwfl.cache;

import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.HybridCacheConfig;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;

/**
 * Creates the system's caches; the backend (Guava or Redis) is chosen by {@link CacheConfig}.
 */
public interface CacheFactory {

    /**
     * A cache kept by the chosen backend (shared between nodes with Redis).
     */
    <K, V> PlusWorkflowCache<K, V> createCache(SystemCacheId id, DefaultCacheConfig<K, V> config);

    /**
     * A cache whose data stays in local memory while its invalidation is shared by the backend.
     */
    <K, V> PlusWorkflowHybridCache<K, V> createHybridCache(SystemCacheId accessCacheId, SystemCacheId dataCacheId,
                                                           HybridCacheConfig<K, V> config);

    /**
     * A cache always kept in local memory.
     */
    <K, V> PlusWorkflowCache<K, V> createInMemoryCache(SystemCacheId id, InMemoryCacheConfig<K, V> config);

    PlusWorkflowTempFileCache createTempFileCache(SystemCacheId id, TempFileCacheConfig config);
}
