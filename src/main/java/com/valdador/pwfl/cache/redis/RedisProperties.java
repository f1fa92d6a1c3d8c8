package com.valdador.pwfl.cache.redis;

import com.valdador.pwfl.config.mapper.ConfigurationProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Connection to the Redis server, read from config/redis.properties of the home directory.
 */
@ConfigurationProperties
@Value
@Builder
@AllArgsConstructor
public class RedisProperties {

    String hostname;
    Integer port;
    String username;
    String password;
}
