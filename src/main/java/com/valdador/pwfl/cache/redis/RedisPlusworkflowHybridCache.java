/*
 * Splits each entry into a random stamp held in Redis and a value held in memory. The Redis
 * accessCache creates a UUID for a key on first access. The in-memory dataCache stores the value
 * together with the UUID seen when it was loaded. A value is served only while both stamps match.
 * Invalidation removes only the Redis stamp; the next read then creates a new UUID, so every
 * in-memory copy carrying the old stamp stops matching and is reloaded. Both caches use the
 * configured expireAfterWrite.
 */
package com.valdador.pwfl.cache.redis;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.CacheValueLoader;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.PlusWorkflowHybridCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.HybridCacheConfig;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Redis implementation of {@link com.valdador.pwfl.cache.PlusWorkflowHybridCache}
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public class RedisPlusworkflowHybridCache<K, V> implements PlusWorkflowHybridCache<K, V> {

    private final PlusWorkflowCache<K, String> accessCache;
    private final PlusWorkflowCache<K, StampedValue<V>> dataCache;
    private final CacheValueLoader<? super K, ? extends V> loadFunction;

    public RedisPlusworkflowHybridCache(CacheFactory cacheFactory, SystemCacheId accessId, SystemCacheId dataId,
                                        HybridCacheConfig<K, V> config) {
        // On a miss the Redis cache stores a freshly generated UUID, so every later read of the
        // key returns it until it is invalidated or expires.
        this.accessCache = cacheFactory.createCache(accessId, DefaultCacheConfig.builder()
                .expireAfterWrite(config.getExpireAfterWrite())
                .loadFunction(key -> UUID.randomUUID().toString())
                .build());
        this.dataCache = cacheFactory.createInMemoryCache(dataId, InMemoryCacheConfig.builder()
                .expireAfterWrite(config.getExpireAfterWrite())
                .build());
        this.loadFunction = config.getLoadFunction();
    }

    @Override
    public V get(K key) throws ExecutionException {
        return get(key, () -> {
            return loadFunction.load(key);
        });
    }

    @Override
    public V get(K key, Callable<? extends V> loader) throws ExecutionException {
        // Never null, because the access cache always has a load function.
        String accessKey = accessCache.getUnchecked(key);
        // On a miss the value is loaded and stamped with the current access key; a hit may still
        // carry an older stamp.
        StampedValue<V> stampedValue = dataCache.get(key, () -> {
            V value = loader.call();
            return new StampedValue<>(accessKey, value);
        });
        // Example: a value stamped "a" is cached, the key is invalidated, and the access cache now
        // yields "b"; "b" differs from "a", so the code falls through and reloads.
        if (accessKey.equals(stampedValue.accessKey())) {
            return stampedValue.value();
        }
        // Threads that read the same stale instance take turns here. The first one reloads, and
        // the others find the new stamp at the recheck and return it without loading again.
        synchronized (stampedValue) {
            StampedValue<V> oldStampedValue = dataCache.getIfPresent(key);
            if (oldStampedValue != null && accessKey.equals(oldStampedValue.accessKey())) {
                return oldStampedValue.value();
            }
            // Required, because dataCache.get with a loader would otherwise just return the stale
            // entry.
            dataCache.invalidate(key);
            StampedValue<V> newCacheValue = dataCache.get(key, () -> {
                V value = loader.call();
                return new StampedValue<>(accessKey, value);
            });
            return newCacheValue.value();
        }
    }

    public V getIfPresent(K key) {
        // Unlike get, this never creates a stamp; with no stamp in Redis the key counts as absent.
        String accessKey = accessCache.getIfPresent(key);
        if (accessKey == null) {
            return null;
        }
        StampedValue<V> stampedValue = dataCache.getIfPresent(key);
        if (stampedValue == null) {
            return null;
        }
        // A value with an outdated stamp is treated as missing, not returned.
        if (!accessKey.equals(stampedValue.accessKey())) {
            return null;
        }
        return stampedValue.value();
    }

    @Override
    public void invalidate(K key) {
        // Only the Redis stamp is removed; the in-memory value stays until it expires but is never
        // served again.
        accessCache.invalidate(key);
    }

    @Override
    public void invalidateAll() {
        accessCache.invalidateAll();
    }

    @Override
    public void invalidateAll(Iterable<? extends K> keysToRemove) {
        accessCache.invalidateAll(keysToRemove);
    }

    public V getUnchecked(K key) {
        try {
            return get(key);
        } catch (ExecutionException e) {
            // Unlike the plain cache, the wrapper's message is kept along with the cause.
            throw new UncheckedExecutionException(e.getMessage(), e.getCause());
        }
    }

    public V getUnchecked(K key, Callable<? extends V> loader) {
        try {
            return get(key, loader);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getMessage(), e.getCause());
        }
    }

    public void cleanUp() {
        // do nothing
    }

    /**
     * Pairs a value with the access-cache UUID that was current when it was loaded.
     */
    private record StampedValue<V>(String accessKey, V value) {

    }

}
