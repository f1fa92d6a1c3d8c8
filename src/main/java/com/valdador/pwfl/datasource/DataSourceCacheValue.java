/*
 * Pairs a data source instance with its type string as one cache entry.
 */
package com.valdador.pwfl.datasource;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
class DataSourceCacheValue {

    private DataSourceInstance instance;
    private String dataSourceType;
}
