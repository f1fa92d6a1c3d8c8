package com.valdador.pwfl.datasource.rest;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An element chosen for export: a declaration by its id, or (definition) every declaration of the
 * data source type of the id.
 */
@Data
@NoArgsConstructor
public class DataSourceExportDto {

    private String id;
    private boolean definition;
}
