package com.valdador.pwfl.datasource.cache;

/**
 * Which method of the data source instance a cached result comes from.
 */
public enum DataSourceExecutionMethod {
    EXECUTE_PARAMETERS_PAGINATION,
    EXECUTE_PARAMETERS_FILTERS_PAGINATION,
    GET_COUNTED_DATA_PARAMETERS_PAGINATION,
    GET_COUNTED_DATA_PARAMETERS_FILTERS_PAGINATION
}
