package com.valdador.pwfl.cache;

/**
 * Weight of a cache entry, counted against the cache's maximum weight.
 */
@FunctionalInterface
public interface Weigher<K, V> {

    int weigh(K key, V value);
}
