package com.valdador.pwfl.datasource.transfer;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Mapping of the values of one parameter (propertyName) of a data source: on export a baseValue
 * becomes its newValue, on import a newValue becomes its baseValue; with setDefaultValueOnImport an
 * imported value that matches no newValue becomes defaultValue.
 */
@Getter
@AllArgsConstructor
public class DataSourcePropertyMapping {

    private final String propertyName;

    private final List<DataSourcePropertyMappingValue> values;

    private final boolean setDefaultValueOnImport;

    private final Object defaultValue;

}
