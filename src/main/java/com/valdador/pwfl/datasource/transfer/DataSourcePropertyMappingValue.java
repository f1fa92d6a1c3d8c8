package com.valdador.pwfl.datasource.transfer;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A value of this system (baseValue) and the value it stands for on the other system (newValue).
 */
@Getter
@AllArgsConstructor
public class DataSourcePropertyMappingValue {

    private final Object baseValue;

    private final Object newValue;

}
