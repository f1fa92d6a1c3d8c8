/*
 * Builds Redis-backed caches that share one connection factory, one non-locking cache writer and
 * one base configuration, all made once in the constructor. Each value goes through a Jackson
 * serializer that wraps it in a tagged envelope, so an Optional, including an empty one, survives
 * the round trip. Non-string keys become strings through a conversion service that renders objects
 * as JSON, and are then written as UTF-8 under a "pwfl_cache:<name>:" prefix. createCache derives
 * a per-cache configuration only when a write expiry is given. createHybridCache passes this
 * factory to a hybrid cache that builds its own parts through it.
 */
package com.valdador.pwfl.cache.redis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.cache.AbstractCacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.PlusWorkflowHybridCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.HybridCacheConfig;
import com.valdador.pwfl.web.util.PlusworkflowObjectMapper;

import java.time.Duration;
import java.util.Optional;

import org.springframework.core.convert.ConversionService;
import org.springframework.data.redis.cache.CacheKeyPrefix;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.JacksonObjectReader;
import org.springframework.data.redis.serializer.JacksonObjectWriter;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.format.support.DefaultFormattingConversionService;

/**
 * Redis implementation of {@link com.valdador.pwfl.cache.CacheFactory}
 */
public class RedisCacheFactory extends AbstractCacheFactory {

    // Default cache data lifetime is required, otherwise not configured caches can keep data forever
    private static final Duration CACHE_TTL = Duration.ofMinutes(5);
    // Common prefix for all cache keys
    private static final CacheKeyPrefix CACHE_KEY_PREFIX = cacheName -> "pwfl_cache:" + cacheName + ":";

    private final RedisConnectionFactory redisConnectionFactory;
    private final RedisCacheWriter redisCacheWriter;
    private final ConversionService redisConversionService;
    private final RedisCacheConfiguration defaultRedisConfiguration;
    private final PlusworkflowObjectMapper objectMapper;

    public RedisCacheFactory(final RedisConnectionFactory redisConnectionFactory) {
        this.redisConnectionFactory = redisConnectionFactory;
        // Shared by every cache this factory creates; the non-locking writer takes no lock around
        // writes or clear.
        this.redisCacheWriter = RedisCacheWriter.nonLockingRedisCacheWriter(redisConnectionFactory);
        this.objectMapper = new PlusworkflowObjectMapper();
        // Adds type information to properties declared as Object, such as the wrapped value in
        // RedisValue, so the concrete class can be restored on read.
        this.objectMapper.activateDefaultTyping(objectMapper.getPolymorphicTypeValidator(), ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT);
        this.redisConversionService = createConversionService();
        this.defaultRedisConfiguration = createDefaultRedisConfiguration();
    }

    private RedisCacheConfiguration createDefaultRedisConfiguration() {
        // Ignores the requested type and always reads a RedisValue envelope; an "opt" envelope is
        // turned back into Optional.ofNullable, so a stored empty Optional returns as
        // Optional.empty(), while a "val" envelope yields its raw value.
        JacksonObjectReader jacksonObjectReader = (objectMapper, source, type) -> {
            RedisValue wrapper = objectMapper.readValue(source, 0, source.length, RedisValue.class);
            if (wrapper instanceof RedisOptionalValue redisOptionalValue) {
                return Optional.ofNullable(redisOptionalValue.getValue());
            } else {
                return wrapper.getValue();
            }
        };
        // Optional.empty() is stored as an "opt" envelope with a null value, and Optional.of(x) as
        // "opt" holding x; any other value is wrapped as "val".
        JacksonObjectWriter jacksonObjectWriter = (objectMapper, source) -> {
            if (source instanceof Optional<?> optional) {
                RedisOptionalValue wrapper = new RedisOptionalValue(optional.orElse(null));
                return objectMapper.writeValueAsBytes(wrapper);
            } else {
                RedisNonNullValue wrapper = new RedisNonNullValue(source);
                return objectMapper.writeValueAsBytes(wrapper);
            }
        };
        GenericJackson2JsonRedisSerializer serializer = new GenericJackson2JsonRedisSerializer(objectMapper, jacksonObjectReader, jacksonObjectWriter);
        // Five-minute TTL unless a cache overrides it. Because null caching is disabled, a null
        // value cannot be put, so absence is cached as Optional.empty().
        return RedisCacheConfiguration.defaultCacheConfig()
                .entryTtl(CACHE_TTL)
                .computePrefixWith(CACHE_KEY_PREFIX)
                .disableCachingNullValues()
                .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(StringRedisSerializer.UTF_8))
                .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(serializer))
                .withConversionService(redisConversionService);
    }

    private DefaultFormattingConversionService createConversionService() {
        DefaultFormattingConversionService conversionService = new DefaultFormattingConversionService();
        // Drops the default Object-to-String converter so that the JSON converter below is used
        // for keys in its place.
        conversionService.removeConvertible(Object.class, String.class);
        conversionService.addConverter(Object.class, String.class, obj -> {
            try {
                return objectMapper.writeValueAsString(obj);
            } catch (JsonProcessingException e) {
                // A key that cannot be serialized fails with this message naming its class, with
                // the Jackson error as the cause.
                throw new IllegalArgumentException(String.format("Could not convert object of class [%s] to json string", obj.getClass().getName()), e);
            }
        });
        return conversionService;
    }

    @Override
    public <K, V> PlusWorkflowCache<K, V> createCache(SystemCacheId id, DefaultCacheConfig<K, V> config) {
        // RedisCacheConfiguration is immutable: entryTtl returns a new instance, so overriding the
        // TTL never changes the shared default.
        RedisCacheConfiguration redisConfiguration = this.defaultRedisConfiguration;
        if (config.getExpireAfterWrite() != null) {
            redisConfiguration = redisConfiguration.entryTtl(config.getExpireAfterWrite());
        }
        PwflRedisCache redisCache = new PwflRedisCache(id.name(), redisCacheWriter, redisConfiguration);
        // The load function may be null; the wrapper then acts as a plain lookup cache.
        return new RedisPlusworkflowCache<>(redisCache, config.getLoadFunction());
    }

    @Override
    public <K, V> PlusWorkflowHybridCache<K, V> createHybridCache(SystemCacheId accessCacheId, SystemCacheId dataCacheId, HybridCacheConfig<K, V> config) {
        return new RedisPlusworkflowHybridCache<>(this, accessCacheId, dataCacheId, config);
    }

}
