/*
 * Persistence of data source categories, keyed by a Long id, through the editable DAO base.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.support.EditableDao;

public interface DataSourceCategoryDao extends EditableDao<DataSourceCategory, Long> {
}
