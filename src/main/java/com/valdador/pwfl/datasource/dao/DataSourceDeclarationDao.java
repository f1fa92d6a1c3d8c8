/*
 * Storage of data source declarations keyed by their string id, with the operations of
 * EditableDao.
 */
package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.support.EditableDao;

public interface DataSourceDeclarationDao extends EditableDao<DataSourceDeclaration, String> {
}
