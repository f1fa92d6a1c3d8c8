package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.config.mapper.ConfigurationProperties;
import com.valdador.pwfl.config.mapper.Encrypted;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Connection to Elasticsearch (config/elastic.properties of the home directory); without the file
 * the indexer is disabled.
 */
@Value
@Builder
@AllArgsConstructor
@ConfigurationProperties
public class ElasticProperties {

    Boolean enabled;
    String hostname;
    Integer port;
    /**
     * http or https; null means http.
     */
    String protocol;
    String username;
    @Encrypted
    String password;
    /**
     * Name of this installation's environment, part of the index names.
     */
    String environment;
}
