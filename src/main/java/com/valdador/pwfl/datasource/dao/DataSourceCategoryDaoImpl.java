/*
 * Spring repository that gives DataSourceCategory entities with Long keys the editable persistence
 * operations inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.datasource.DataSourceCategoryDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DataSourceCategoryDaoImpl extends HibernateEditableDao<DataSourceCategory, Long> implements DataSourceCategoryDao {

}
