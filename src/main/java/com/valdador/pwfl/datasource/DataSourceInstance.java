package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.Map;
import java.util.Set;

/**
 * A data source ready to run: the rows for the given parameters (a null pagination gives all rows)
 * and the parameters and columns it declares.
 */
public interface DataSourceInstance {

    CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination);

    Set<DataSourceParameter> getInputParameters();

    Set<DataSourceParameter> getOutputParameters();
}
