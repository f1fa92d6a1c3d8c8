package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

/**
 * Checks a declaration of its data source before it is saved; throws
 * {@link DataSourceValidateException} with a message for the user when it is wrong.
 */
public interface DataSourceValidator {

    void validate(DataSourceDeclaration declaration);
}
