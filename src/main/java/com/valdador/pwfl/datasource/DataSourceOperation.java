package com.valdador.pwfl.datasource;

/**
 * Operation a data source declaration performs: reading rows or changing them (the save, update and
 * delete of {@link DataSourceInstanceWrapper}).
 */
public enum DataSourceOperation {
    READ,
    SAVE,
    UPDATE,
    DELETE
}
