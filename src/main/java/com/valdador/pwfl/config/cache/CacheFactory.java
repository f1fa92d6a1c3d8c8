/*
 * Builds a named cache from the settings in a CacheConfig.
 */
package com.valdador.pwfl.config.cache;

public interface CacheFactory {
    <K,V> PlusWorkflowCache<K, V> createCache(String name, CacheConfig<K,V> config);
}
