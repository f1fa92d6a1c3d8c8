/*
 * Gives data source instances default behaviour around their own execute. The filtered and counted
 * variants all end in execute(parameters, pagination), and the modifying calls throw. The nullable
 * cache settings read as off and zero. The IfEmpty setters let a value already set win over a
 * later one.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the instances that data source components create. The settings of the declaration
 * (id, operation, semicolon replacement, caching) are filled in by the evaluator where the data
 * source left them empty. Filters are not supported unless a data source overrides the filtered
 * methods, and the modifying operations are not supported unless it overrides them.
 */
@Getter
@Setter
public abstract class AbstractDataSourceInstance implements DataSourceInstance {

    private String dataSourceId;
    private DataSourceOperation dataSourceOperation;
    private String replaceSemicolonsChar;
    /**
     * Null means not set yet; isAllowCache reads null as false.
     */
    private Boolean allowCache;
    /**
     * Null until set; getCacheExpirationDelaySec reads null as 0.
     */
    private Long cacheExpirationDelaySec;
    /**
     * Primitive, so it is false until set.
     */
    private boolean supportsPagination;

    /**
     * A null or empty filter map passes straight to the unfiltered execute; a single entry is
     * enough to throw, with the data source id in the message.
     */
    public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
        if (filters != null && !filters.isEmpty()) {
            throw new UnsupportedOperationException("Data source [" + dataSourceId + "] does not support filters");
        }
        return execute(parameters, pagination);
    }

    /**
     * Only a second name for the unfiltered execute; the subclass's result is returned as it is.
     */
    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Pagination pagination) {
        return execute(parameters, pagination);
    }

    /**
     * Goes through the filtered execute, so filters are rejected here unless a subclass overrides
     * one of the two.
     */
    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> parameters, Map<String, String> filters, Pagination pagination) {
        return execute(parameters, filters, pagination);
    }

    public void save(Map<String, Object> data) {
        throw new UnsupportedOperationException("Data source [" + dataSourceId + "] does not support saving");
    }

    public void update(Map<String, Object> data) {
        throw new UnsupportedOperationException("Data source [" + dataSourceId + "] does not support updating");
    }

    public void delete(Map<String, Object> data) {
        throw new UnsupportedOperationException("Data source [" + dataSourceId + "] does not support deleting");
    }

    /**
     * Both null and false give false.
     */
    public boolean isAllowCache() {
        return Boolean.TRUE.equals(allowCache);
    }

    /**
     * Unboxes with a default, so an unset delay reads as 0 seconds instead of failing on a null.
     */
    public long getCacheExpirationDelaySec() {
        return cacheExpirationDelaySec != null ? cacheExpirationDelaySec : 0L;
    }

    /**
     * Only a null id is replaced; an id already set, even an empty string, stays.
     */
    public void setDataSourceIdIfEmpty(String dataSourceId) {
        if (this.dataSourceId == null) {
            this.dataSourceId = dataSourceId;
        }
    }

    public void setDataSourceOperationIfEmpty(DataSourceOperation operation) {
        if (this.dataSourceOperation == null) {
            this.dataSourceOperation = operation;
        }
    }

    public void setDataSourceReplaceSemicolonsCharIfEmpty(String replaceSemicolonsChar) {
        if (this.replaceSemicolonsChar == null) {
            this.replaceSemicolonsChar = replaceSemicolonsChar;
        }
    }

    public void setDataSourceAllowCacheIfEmpty(Boolean allowCache) {
        if (this.allowCache == null) {
            this.allowCache = allowCache;
        }
    }

    public void setDataSourceCacheExpireDelayIfEmpty(Long cacheExpirationDelaySec) {
        if (this.cacheExpirationDelaySec == null) {
            this.cacheExpirationDelaySec = cacheExpirationDelaySec;
        }
    }

    /**
     * Takes a Boolean so that a null argument maps to false instead of failing to unbox.
     */
    public void setSupportsPagination(Boolean supportsPagination) {
        this.supportsPagination = Boolean.TRUE.equals(supportsPagination);
    }
}
