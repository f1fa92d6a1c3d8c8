/*
 * Adapts a Spring RedisCache to PlusWorkflowCache with Guava-style loading semantics. get uses the
 * configured load function when there is one and otherwise behaves like getIfPresent. Spring wraps
 * loader failures in ValueRetrievalException; they are unwrapped and rethrown the way Guava does.
 * Each loader call is wrapped so that its time is recorded apart from the Redis lookup.
 */
package com.valdador.pwfl.cache.redis;

import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.valdador.pwfl.cache.CacheValueLoader;
import com.valdador.pwfl.cache.PlusWorkflowCache;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.cache.Cache;

/**
 * Redis implementation of {@link PlusWorkflowCache}
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
@Slf4j
public class RedisPlusworkflowCache<K, V> implements PlusWorkflowCache<K, V> {

    private final PwflRedisCache cache;
    @Nullable
    private final CacheValueLoader<? super K, ? extends V> loadFunction;

    public RedisPlusworkflowCache(PwflRedisCache redisCache, @Nullable CacheValueLoader<? super K, ? extends V> loadFunction) {
        this.cache = redisCache;
        this.loadFunction = loadFunction;
    }

    @Instrumentation.Timer("get from redis cache")
    @Override
    public V get(K key) throws ExecutionException {
        log.trace("Get by cache::{}::{}", cache.getName(), key);
        if (loadFunction == null) {
            // With no load function a miss returns null instead of loading.
            return getIfPresent(key);
        } else {
            try {
                // Spring calls the loader only on a miss and stores its result; the cast is
                // unchecked.
                return (V) cache.get(key, traceValueLoading((Callable<V>) () -> loadFunction.load(key)));
            } catch (Cache.ValueRetrievalException e) {
                return thrownCacheException(e.getCause());
            }
        }
    }

    @Instrumentation.Timer("get from redis cache")
    @Override
    public V get(K key, Callable<? extends V> loader) throws ExecutionException {
        try {
            log.trace("Get with loader by cache::{}::{}", cache.getName(), key);
            return cache.get(key, traceValueLoading(loader));
        } catch (Cache.ValueRetrievalException e) {
            return thrownCacheException(e.getCause());
        }
    }

    /**
     * Indirection that puts the loader call under its own timer, separate from the "get from redis
     * cache" timer.
     */
    private Callable<? extends V> traceValueLoading(Callable<? extends V> loader) {
        return () -> loadValueForRedis(loader);
    }

    @Instrumentation.Timer("invoking value loader for redis")
    private V loadValueForRedis(Callable<? extends V> loader) throws Exception {
        return loader.call();
    }

    @Instrumentation.Timer("get from redis cache")
    @Override
    public V getIfPresent(K key) {
        log.trace("Get if present by cache::{}::{}", cache.getName(), key);
        // A null wrapper means no entry; a cached Optional is returned as stored.
        Cache.ValueWrapper valueWrapper = cache.get(key);
        if (valueWrapper != null) {
            return (V) valueWrapper.get();
        }
        return null;
    }

    @Override
    public void put(K key, V value) {
        // Under the factory's configuration a null value is rejected, so Optional.empty() is what
        // records absence.
        cache.put(key, value);
    }

    @Override
    public void invalidate(K key) {
        cache.evict(key);
    }

    @Override
    public void invalidateAll() {
        cache.clear();
    }

    @Override
    public void invalidateAll(Iterable<? extends K> keysToRemove) {
        // Evicts one key at a time, with one Redis call per key.
        for (K key : keysToRemove) {
            cache.evict(key);
        }
    }

    @Override
    public V getUnchecked(K key) {
        try {
            return get(key);
        } catch (ExecutionException e) {
            // Rethrows the original cause, not the ExecutionException wrapper.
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

    public void cleanUp() {
        // do nothing
    }

    /**
     * Error becomes ExecutionError, RuntimeException becomes UncheckedExecutionException, and a
     * checked exception becomes ExecutionException. It never returns normally; the generic return
     * type only lets callers write it as a return statement.
     */
    private static <T> T thrownCacheException(Throwable throwable) throws ExecutionException {
        if (throwable instanceof Error error) {
            throw new ExecutionError(error);
        } else if (throwable instanceof RuntimeException runtimeException) {
            throw new UncheckedExecutionException(runtimeException);
        } else {
            throw new ExecutionException(throwable);
        }
    }
}
