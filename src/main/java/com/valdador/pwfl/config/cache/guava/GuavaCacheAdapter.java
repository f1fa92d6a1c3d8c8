package com.valdador.pwfl.config.cache.guava;

import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.valdador.pwfl.config.cache.PlusWorkflowCache;

import java.util.concurrent.ExecutionException;

/**
 * {@link PlusWorkflowCache} over a Guava cache; get loads misses only when the cache is a
 * {@link LoadingCache}, otherwise it returns null on a miss.
 */
class GuavaCacheAdapter<K, V> implements PlusWorkflowCache<K, V> {

    private final Cache<K, V> cache;

    GuavaCacheAdapter(Cache<K, V> cache) {
        this.cache = cache;
    }

    @Override
    public V get(K key) throws ExecutionException {
        if (cache instanceof LoadingCache<K, V> loadingCache) {
            return loadingCache.get(key);
        }
        return cache.getIfPresent(key);
    }

    @Override
    public V getIfPresent(K key) {
        return cache.getIfPresent(key);
    }

    @Override
    public void put(K key, V value) {
        cache.put(key, value);
    }

    @Override
    public void invalidate(K key) {
        cache.invalidate(key);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
