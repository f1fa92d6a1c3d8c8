package com.valdador.pwfl.xpdl.table;

/**
 * No table of the given id is defined in the process.
 */
public class TableNotFoundException extends RuntimeException {

    public TableNotFoundException(String message) {
        super(message);
    }
}
