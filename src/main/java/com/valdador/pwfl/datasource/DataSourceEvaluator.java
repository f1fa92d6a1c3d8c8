/*
 * Contract for turning a stored data source declaration into a runnable instance.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

public interface DataSourceEvaluator {

    DataSourceInstance call(DataSourceDeclaration declaration);
}
