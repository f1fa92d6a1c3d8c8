/*
 * Spring configuration that builds the synchronous and asynchronous Elasticsearch clients from the
 * properties read by ElasticPropertiesResolver. Each client bean gets its own RestClient
 * transport, and each build rereads the properties into the shared field, so the last bean built
 * leaves its copy there. getEnvironmentName and isEnabled read that field, which stays null until
 * a client bean is built or reloadProperties runs. The volatile elasticWorks flag is written by
 * the health-check task and can be read by other code.
 */
package com.valdador.pwfl.indexer.client.config;

import co.elastic.clients.elasticsearch.ElasticsearchAsyncClient;
import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ElasticConfig {

	@Autowired
	private SystemPropertiesBean systemPropertiesBean;

	/**
	 * Replaced by each transport build and by reloadProperties; clients already built keep the
	 * host, port and credentials they were created with.
	 */
	private ElasticProperties elasticProperties;

	/**
	 * Volatile so that a value written by the timer thread is seen at once by readers on other
	 * threads.
	 */
	@Getter
	@Setter
	private volatile boolean elasticWorks = true;

	@Bean
	public ElasticsearchClient elasticsearchClient() {
		return new ElasticsearchClient(prepareElasticsearchTransport());
	}

	@Bean
	public ElasticsearchAsyncClient elasticsearchAsyncClient() {
		return new ElasticsearchAsyncClient(prepareElasticsearchTransport());
	}

	private ElasticsearchTransport prepareElasticsearchTransport() {
		this.elasticProperties = resolveProperties();
		RestClientBuilder restClientBuilder = RestClient.builder(
				new HttpHost(elasticProperties.getHostname(), elasticProperties.getPort(), elasticProperties.getProtocol()));

		// Basic authentication is added only when both username and password are non-empty;
		// otherwise requests carry no credentials.
		if (StringUtils.isNotEmpty(elasticProperties.getUsername()) && StringUtils.isNotEmpty(elasticProperties.getPassword())) {
			resolveCredentials(elasticProperties, restClientBuilder);
		}

		// The timeout parameter is in seconds and is read when the RestClient is built, so 30
		// gives a socket timeout of 30000 ms, and later changes need a new client.
		restClientBuilder.setRequestConfigCallback(requestConfigBuilder ->
				requestConfigBuilder.setSocketTimeout(systemPropertiesBean.getLong(DefinedSystemParameter.ELASTIC_REQUEST_TIMEOUT).intValue() * 1000));

		return new RestClientTransport(restClientBuilder.build(), new JacksonJsonpMapper());
	}

	private ElasticProperties resolveProperties() {
		return ElasticPropertiesResolver.read();
	}

	private void resolveCredentials(ElasticProperties elasticProperties, RestClientBuilder restClientBuilder) {
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY applies the credentials to every host and realm this HTTP client contacts.
		credentialsProvider.setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(elasticProperties.getUsername(), elasticProperties.getPassword()));

		restClientBuilder.setHttpClientConfigCallback(httpClientBuilder ->
				httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
		);
	}

	public String getEnvironmentName() {
		return this.elasticProperties.getEnvironment();
	}

	/**
	 * An unset enabled value counts as false.
	 */
	public boolean isEnabled() {
		return Optional.ofNullable(this.elasticProperties.getEnabled()).orElse(false);
	}

	/**
	 * Rereads the file only; the client beans already built are not rebuilt.
	 */
	public void reloadProperties() {
		this.elasticProperties = resolveProperties();
	}
}
