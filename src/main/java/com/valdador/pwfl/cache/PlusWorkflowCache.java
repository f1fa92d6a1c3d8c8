package com.valdador.pwfl.cache;

/**
 * Cache of the system, created by {@link CacheFactory}; values can also be put directly.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public interface PlusWorkflowCache<K, V> extends PlusWorkflowHybridCache<K, V> {

    void put(K key, V value);
}
