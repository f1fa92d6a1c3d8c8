package com.valdador.pwfl.datasource;

/**
 * A data source declaration is not valid; the message is shown to the user.
 */
public class DataSourceValidateException extends RuntimeException {

    public DataSourceValidateException(String message) {
        super(message);
    }
}
