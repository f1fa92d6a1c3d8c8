package com.valdador.pwfl.datasource.rest;

import com.valdador.pwfl.datasource.DataSourceDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A declaration evaluated for preview, kept under its uuid.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemporaryDataSource {

    private String uuid;
    private DataSourceDto dataSource;
}
