package com.valdador.pwfl.cache.guava;

import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.valdador.pwfl.cache.PlusWorkflowCache;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Guava implementation of {@link PlusWorkflowCache}. A cache built with a load function is a
 * {@link LoadingCache} and loads misses on get; without one, get returns null on a miss.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public class GuavaPlusWorkflowCache<K, V> implements PlusWorkflowCache<K, V> {

    private final Cache<K, V> cache;

    public GuavaPlusWorkflowCache(Cache<K, V> cache) {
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
    public V get(K key, Callable<? extends V> loader) throws ExecutionException {
        return cache.get(key, loader);
    }

    @Override
    public V getIfPresent(K key) {
        return cache.getIfPresent(key);
    }

    @Override
    public V getUnchecked(K key) {
        try {
            return get(key);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    @Override
    public V getUnchecked(K key, Callable<? extends V> loader) {
        try {
            return get(key, loader);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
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

    @Override
    public void invalidateAll(Iterable<? extends K> keysToRemove) {
        cache.invalidateAll(keysToRemove);
    }

}
