/*
 * Chooses the CacheFactory bean at startup: the Redis-backed factory when the REDIS experimental
 * feature is on, and the Guava factory otherwise.
 */
package com.valdador.pwfl.cache;

import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.cache.redis.RedisCacheFactory;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
@AllArgsConstructor(onConstructor = @__({@Autowired}))
public class CacheConfig {

    private final Experimental experimental;

    // Spring must supply a RedisConnectionFactory bean even when Redis is off, because it is a
    // parameter of this method.
    @Bean
    public CacheFactory cacheFactory(RedisConnectionFactory redisConnectionFactory) {
        if (experimental.hasFeature(ExperimentalFeature.REDIS)) {
            return new RedisCacheFactory(redisConnectionFactory);
        }
        return new GuavaCacheFactory();
    }

}
