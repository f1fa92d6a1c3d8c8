/*
 * Runs ad-hoc data source declarations without storing them: executeDataSource evaluates the
 * declaration, keeps the instance under a fresh random UUID and returns that UUID with the
 * instance's parameter metadata. Later calls address the instance by UUID; once its cache entry is
 * gone they throw DataSourceCacheExpiredException, and removeDataSource evicts it early.
 */
package com.valdador.pwfl.datasource;

import com.google.common.collect.Maps;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.rest.TemporaryDataSource;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TemporaryDataSourceExecutor {

	@Autowired
	private DataSourceEvaluator evaluator;

	@Autowired
	private CacheFactory cacheFactory;

	private PlusWorkflowCache<String, TemporaryDataSourceCache> dataSourceCache;

	@PostConstruct
	private void init() {
		// Entries expire 30 minutes after their last read, so a session that keeps reading stays
		// alive.
		InMemoryCacheConfig<String, TemporaryDataSourceCache> cacheConfig = InMemoryCacheConfig.<String, TemporaryDataSourceCache>builder()
				.expireAfterRead(Duration.ofMinutes(30))
				.build();
		dataSourceCache = cacheFactory.createInMemoryCache(SystemCacheId.TEMPORARY_DATA_SOURCE_CACHE, cacheConfig);
	}

	public TemporaryDataSource executeDataSource(DataSourceDeclaration declaration) {
		DataSourceInstance instance = evaluator.call(declaration);
		String uuid = UUID.randomUUID().toString();
		dataSourceCache.put(uuid, new TemporaryDataSourceCache(instance));
		DataSourceDeclarationDto declarationDto = new DataSourceDeclarationDto(declaration);
		DataSourceDto dataSource = new DataSourceDto(declarationDto, instance.getInputParameters(), instance.getOutputParameters());
		return new TemporaryDataSource(uuid, dataSource);
	}

	public void executeDataSourceModification(String uuid, DataSourceOperation operation, Map<String, String> parameters) {
		TemporaryDataSourceCache cache = dataSourceCache.getIfPresent(uuid);
		if (cache == null) {
			throw new DataSourceCacheExpiredException(uuid);
		}
		// READ only stores the parameters for later getDataSourceData calls; every other operation
		// executes at once on a LinkedHashMap copy of the parameters and discards the result.
		switch (operation) {
			case READ:
				cache.setParameters(parameters);
				break;
			default:
				cache.getDataSource().execute(Maps.newLinkedHashMap(parameters), null);
		}
	}


	public CountedResult<Map<String, Object>> getDataSourceData(String uuid, Pagination pagination) {
		TemporaryDataSourceCache cache = dataSourceCache.getIfPresent(uuid);
		if (cache == null) {
			throw new DataSourceCacheExpiredException(uuid);
		}
		// Uses the parameters stored by the latest READ call, or null if none was made.
		return cache.getDataSource().execute(cache.getParameters(), pagination);
	}

	public void removeDataSource(String uuid) {
		dataSourceCache.invalidate(uuid);
	}

	@Data
	class TemporaryDataSourceCache {
		private DataSourceInstance dataSource;
		private Map<String, String> parameters;

		public TemporaryDataSourceCache(DataSourceInstance dataSource) {
			this.dataSource = dataSource;
		}

	}

}
