package com.valdador.pwfl.datasource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An input parameter or output column of a data source instance: its id, name and type name
 * (e.g. "string").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceParameter {

    private String id;
    private String name;
    private String type;
}
