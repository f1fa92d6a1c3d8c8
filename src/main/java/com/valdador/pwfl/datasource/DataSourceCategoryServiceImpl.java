/*
 * Editable service for data source categories on top of the DAO injected through setDao. delete
 * uses a native SQL statement, and getOrCreate looks a category up by name and saves a new one
 * when none matches.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.QueryExecutor;

import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataSourceCategoryServiceImpl extends EditableServiceImpl<DataSourceCategory, Long, DataSourceCategoryDao> implements DataSourceCategoryService {

    @Autowired
    private QueryExecutor queryExecutor;

    @Autowired
    public void setDao(DataSourceCategoryDao dao) {
        this.dao = dao;
    }

    @Override
    public void delete(Long id) {
        // This bypasses the DAO and deletes by id with native SQL; an unknown id affects zero
        // rows, and that count is ignored.
        String sql = "delete from pm_datasource_category where id = :categoryId";
        Query query = queryExecutor.createSQLQuery(sql);
        query.setLong("categoryId", id);
        query.executeUpdate();
    }

    @Override
    @Transactional
    public DataSourceCategory getOrCreate(String name) {
        DataSourceCategory dataSourceCategory = findOneByProperty("name", name);
        if (dataSourceCategory != null) {
            return dataSourceCategory;
        }
        DataSourceCategory newDataSourceCategory = new DataSourceCategory(name);
        save(newDataSourceCategory);
        return newDataSourceCategory;
    }
}
