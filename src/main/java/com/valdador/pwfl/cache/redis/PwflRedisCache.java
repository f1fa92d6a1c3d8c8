package com.valdador.pwfl.cache.redis;

import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheWriter;

/**
 * Custom {@link org.springframework.data.redis.cache.RedisCache} class to allow us to configure custom serializers.
 */
public class PwflRedisCache extends RedisCache {

    /**
     * Adds nothing to RedisCache; serializers, TTL and key prefix all come from the cacheConfig
     * built by RedisCacheFactory.
     */
    public PwflRedisCache(final String name, final RedisCacheWriter cacheWriter,
                          final RedisCacheConfiguration cacheConfig) {
        super(name, cacheWriter, cacheConfig);
    }
}
