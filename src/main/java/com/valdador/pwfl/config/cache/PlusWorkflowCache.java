/*
 * Key-value cache operations for reading, writing and invalidating entries; get declares
 * ExecutionException on failure.
 */
package com.valdador.pwfl.config.cache;

import java.util.concurrent.ExecutionException;

public interface PlusWorkflowCache<K, V> {
    V get(K key) throws ExecutionException;
    V getIfPresent(K key);
    void put(K key, V value);
    void invalidate(K key);
    void invalidateAll();
}
