/*
 * Decorates an AbstractDataSourceInstance. Every read goes through getResult, which either calls
 * the instance or serves a per-wrapper in-memory cache keyed by DataSourceExecutionConfig. It then
 * slices pages in memory when the source cannot page and finally replaces semicolons in string
 * values. Writes and parameter lookups pass straight to the instance. Each traced method receives
 * a GlowrootDataSourceMetadata as its first argument, so trace messages can show the data source
 * id through {{0.id}}.
 */
package com.valdador.pwfl.datasource;

import com.google.common.collect.Maps;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.datasource.cache.DataSourceExecutionConfig;
import com.valdador.pwfl.datasource.cache.DataSourceExecutionMethod;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.glowroot.agent.api.Instrumentation.TraceEntry;

@Slf4j
public class DataSourceInstanceWrapper implements DataSourceInstance {

    /**
     * Upper bound on the number of result entries held in each wrapper's cache.
     */
    private static final long MAX_CACHE_SIZE = 500;

    private AbstractDataSourceInstance instance;
    private PlusWorkflowCache<DataSourceExecutionConfig, CountedResult<Map<String, Object>>> resultCache;

    public DataSourceInstanceWrapper(AbstractDataSourceInstance instance, CacheFactory cacheFactory) {
        this.instance = instance;

        // The expiry delay is read once, here, so a later change to the instance does not alter
        // this cache; a miss loads the result through loadResultFromDataSource.
        InMemoryCacheConfig<DataSourceExecutionConfig, CountedResult<Map<String, Object>>> cacheConfig = InMemoryCacheConfig
                .<DataSourceExecutionConfig, CountedResult<Map<String, Object>>>builder()
                .expireAfterWrite(Duration.ofSeconds(instance.getCacheExpirationDelaySec()))
                .maximumSize(MAX_CACHE_SIZE)
                .loadFunction(config -> loadResultFromDataSource(config))
                .build();

        resultCache = cacheFactory.createInMemoryCache(SystemCacheId.DATA_SOURCE_INSTANCE_WRAPPER_CACHE, cacheConfig);
    }

    /**
     * The cache loader receives only the config, so it builds its own trace metadata.
     */
    private CountedResult<Map<String, Object>> loadResultFromDataSource(DataSourceExecutionConfig config) {
        return getResultFromDataSource(glowrootMetadata(), config);
    }

    @Override
    public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination) {
        // An empty filters map stands in for no filters; the method constant is part of the cache
        // key, so execute and getCountedData with the same arguments are cached separately.
        return getResult(glowrootMetadata(), DataSourceExecutionMethod.EXECUTE_PARAMETERS_PAGINATION, parameters, Maps.newHashMap(), pagination);
    }

    public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
        return getResult(glowrootMetadata(), DataSourceExecutionMethod.EXECUTE_PARAMETERS_FILTERS_PAGINATION, parameters, filters, pagination);
    }

    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Pagination pagination) {
        return getResult(glowrootMetadata(), DataSourceExecutionMethod.GET_COUNTED_DATA_PARAMETERS_PAGINATION, parameters, Maps.newHashMap(), pagination);
    }

    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
        return getResult(glowrootMetadata(), DataSourceExecutionMethod.GET_COUNTED_DATA_PARAMETERS_FILTERS_PAGINATION, parameters, filters, pagination);
    }

    @TraceEntry(timer = "Getting datasource result", message = "Getting datasource result [{{0.id}}]")
    private CountedResult<Map<String, Object>> getResult(GlowrootDataSourceMetadata dataSourceMetadata, DataSourceExecutionMethod method, Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
        // When the source cannot page, pagination is left out of the key: page 1 and page 2 of the
        // same parameters share one entry holding the full list and are sliced below.
        DataSourceExecutionConfig config = new DataSourceExecutionConfig(method, parameters, filters, instance.isSupportsPagination() ? pagination : null);
        // When caching is not allowed, every call goes to the data source.
        CountedResult<Map<String, Object>> result = instance.isAllowCache() ? getResultFromCache(dataSourceMetadata, config) : getResultFromDataSource(dataSourceMetadata, config);
        if (pagination != null && !instance.isSupportsPagination()) {
            // A new result object is built so the full list, which may be held in the cache,
            // stays intact for later pages.
            CountedResult<Map<String, Object>> pagedResult = new CountedResult<>();
            pagedResult.setData(DataSourcePaginationUtils.applyPagination(result.getData(), pagination));
            // The total is copied from the unpaged result, not counted from the slice.
            pagedResult.setTotal(result.getTotal());
            result = pagedResult;
        }
        // Replacement runs on every returned result, cache hits included, so the cached data keeps
        // its original semicolons.
        return replaceSemicolon(result);
    }

    @TraceEntry(timer = "Getting datasource result from datasource", message = "Getting datasource result from datasource [{{0.id}}]")
    private CountedResult<Map<String, Object>> getResultFromDataSource(GlowrootDataSourceMetadata dataSourceMetadata, DataSourceExecutionConfig config) {
        // Each method constant maps to the matching overload on the instance; the default branch
        // throws for any constant not handled here.
        switch (config.getMethod()) {
            case EXECUTE_PARAMETERS_PAGINATION:
                return instance.execute(config.getParameters(), config.getPagination());
            case EXECUTE_PARAMETERS_FILTERS_PAGINATION:
                return instance.execute(config.getParameters(), config.getFilters(), config.getPagination());
            case GET_COUNTED_DATA_PARAMETERS_PAGINATION:
                return instance.getCountedData(config.getParameters(), config.getPagination());
            case GET_COUNTED_DATA_PARAMETERS_FILTERS_PAGINATION:
                return instance.getCountedData(config.getParameters(), config.getFilters(), config.getPagination());
            default:
                throw new UnsupportedOperationException();
        }
    }

    @TraceEntry(timer = "Getting datasource result from cache", message = "Getting datasource result from cache [{{0.id}}]")
    private CountedResult<Map<String, Object>> getResultFromCache(GlowrootDataSourceMetadata dataSourceMetadata, DataSourceExecutionConfig config) {
        try {
            // A miss runs the loader set up in the constructor, and its result is kept until it
            // expires or is evicted.
            return resultCache.getUnchecked(config);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Writes do not touch the result cache, so a cached read can return data from before this save
     * until its entry expires.
     */
    public void save(Map<String, Object> data) {
        saveWithTrace(glowrootMetadata(), data);
    }

    @TraceEntry(timer = "Saving datasource data", message = "Saving datasource data [{{0.id}}]")
    private void saveWithTrace(GlowrootDataSourceMetadata dataSourceMetadata, Map<String, Object> data) {
        instance.save(data);
    }

    public void update(Map<String, Object> data) {
        updateWithTrace(glowrootMetadata(), data);
    }

    @TraceEntry(timer = "Updating datasource data", message = "Updating datasource data [{{0.id}}]")
    private void updateWithTrace(GlowrootDataSourceMetadata dataSourceMetadata, Map<String, Object> data) {
        instance.update(data);
    }

    public void delete(Map<String, Object> data) {
        deleteWithTrace(glowrootMetadata(), data);
    }

    @TraceEntry(timer = "Deleting datasource data", message = "Deleting datasource data [{{0.id}}]")
    private void deleteWithTrace(GlowrootDataSourceMetadata dataSourceMetadata, Map<String, Object> data) {
        instance.delete(data);
    }

    @Override
    public Set<DataSourceParameter> getInputParameters() {
        return instance.getInputParameters();
    }

    @Override
    public Set<DataSourceParameter> getOutputParameters() {
        return instance.getOutputParameters();
    }

    /**
     * A null or empty replacement returns the same object untouched. Otherwise, with replacement
     * "," the string "a;b" becomes "a,b" and non-string values are kept as they are. Row order is
     * kept, but each row is copied into a HashMap, so key order within a row is not.
     */
    private CountedResult<Map<String, Object>> replaceSemicolon(CountedResult<Map<String, Object>> data) {
        String replaceSemicolonsChar = instance.getReplaceSemicolonsChar();
        if (StringUtils.isEmpty(replaceSemicolonsChar)) {
            return data;
        }
        List<Map<String, Object>> convertedData = new ArrayList<>();
        data.getData().forEach((rowData) -> {
            Map<String, Object> convertedMap = new HashMap<>();
            rowData.forEach((k, v) -> {
                if (v instanceof String) {
                    convertedMap.put(k, v.toString().replace(";", replaceSemicolonsChar));
                } else {
                    convertedMap.put(k, v);
                }
            });
            convertedData.add(convertedMap);
        });
        final CountedResult<Map<String, Object>> convertedCountedResult = new CountedResult<>();
        convertedCountedResult.setData(convertedData);
        convertedCountedResult.setTotal(data.getTotal());
        return convertedCountedResult;
    }

    /**
     * A new metadata object is built on every call and holds the instance's id as it is at that
     * moment.
     */
    private GlowrootDataSourceMetadata glowrootMetadata() {
        return new GlowrootDataSourceMetadata(instance);
    }

    @Getter
    private static class GlowrootDataSourceMetadata {
        private String id;

        public GlowrootDataSourceMetadata(AbstractDataSourceInstance instance) {
            this.id = instance.getDataSourceId();
        }
    }
}
