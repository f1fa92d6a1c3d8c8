package com.valdador.pwfl.cache;

/**
 * Computes the value of a missing cache entry.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
@FunctionalInterface
public interface CacheValueLoader<K, V> {

    V load(K key) throws Exception;
}
