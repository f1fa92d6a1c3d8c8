package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

import java.util.List;

/**
 * Stored data source declarations and their evaluated instances.
 */
public interface DataSourceService {

    /**
     * The instance of the declaration, or null when it does not exist or cannot be evaluated.
     */
    DataSourceInstance getDataSource(String declarationId);

    void addDeclaration(DataSourceDeclaration declaration);

    void updateDeclaration(DataSourceDeclaration declaration);

    void removeDeclaration(DataSourceDeclaration declaration);

    DataSourceDeclaration getDeclaration(String declarationId);

    List<DataSourceDeclaration> getDeclarations();

    /**
     * Declarations of the data source type.
     */
    List<DataSourceDeclaration> getDeclarations(String type);

    CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination);

    /**
     * Drops the cached instances of the declarations of the data source type.
     */
    void invalidateDatasource(String dataSourceType);
}
