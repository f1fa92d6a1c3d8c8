package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.support.EditableService;

public interface DataSourceCategoryService extends EditableService<DataSourceCategory, Long> {

    void delete(Long id);

    /**
     * The category of the name, created when there is none.
     */
    DataSourceCategory getOrCreate(String name);
}
