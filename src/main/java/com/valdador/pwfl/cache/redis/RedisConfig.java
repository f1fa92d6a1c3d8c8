/*
 * Exposes one Jedis-backed standalone Redis connection factory as a Spring bean. Host, port,
 * username and password come from the redis properties file only when the REDIS experimental
 * feature is on. Otherwise a localhost:6379 default with no credentials is used, so the bean is
 * created either way.
 */
package com.valdador.pwfl.cache.redis;

import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

/**
 * Configuration class for creating redis connection.
 */
@Configuration
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class RedisConfig {

    private final Experimental experimental;

    @Bean
    public RedisConnectionFactory redisConnectionFactory() {
        RedisProperties redisProperties = readRedisProperties();

        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
        config.setHostName(redisProperties.getHostname());
        config.setPort(redisProperties.getPort());
        config.setUsername(redisProperties.getUsername());
        config.setPassword(redisProperties.getPassword());
        return new JedisConnectionFactory(config);
    }

    private RedisProperties readRedisProperties() {
        // With the feature on, a missing properties file makes read() throw, which fails creation
        // of the connection factory bean.
        return experimental.hasFeature(ExperimentalFeature.REDIS) ? RedisPropertiesResolver.read() : RedisPropertiesResolver.defaultConfig();
    }

}
