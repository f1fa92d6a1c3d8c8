package com.valdador.pwfl.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Cache whose entries are loaded on demand and can be invalidated on every node.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public interface PlusWorkflowHybridCache<K, V> {

    /**
     * Returns the value, loading it with the cache's load function on a miss.
     */
    V get(K key) throws ExecutionException;

    /**
     * Returns the value, loading it with the given loader on a miss.
     */
    V get(K key, Callable<? extends V> loader) throws ExecutionException;

    V getIfPresent(K key);

    V getUnchecked(K key);

    V getUnchecked(K key, Callable<? extends V> loader);

    void invalidate(K key);

    void invalidateAll();

    void invalidateAll(Iterable<? extends K> keysToRemove);

}
