package com.valdador.pwfl.datasource.transfer;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The property mappings of one data source type.
 */
@Getter
@AllArgsConstructor
public class DataSourcePropertiesMappings {

    private final String dataSourceType;

    private final List<DataSourcePropertyMapping> mappings;

}
