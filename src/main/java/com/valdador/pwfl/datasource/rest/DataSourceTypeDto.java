package com.valdador.pwfl.datasource.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A registered data source type as listed for the user.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceTypeDto {

    private String id;
    private String name;
    private String description;
}
