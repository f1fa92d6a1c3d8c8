package com.valdador.pwfl.datasource.cache;

import com.valdador.pwfl.search.Pagination;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Key of a cached data source result: the method, parameters, filters and page it was run with.
 */
@Value
@AllArgsConstructor
public class DataSourceExecutionConfig {

    DataSourceExecutionMethod method;
    Map<String, String> parameters;
    Map<String, String> filters;
    Pagination pagination;
}
