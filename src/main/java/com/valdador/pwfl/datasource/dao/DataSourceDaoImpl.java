/*
 * Spring repository, registered under the bean name dataSourceDao, that persists
 * DataSourceDeclaration entities keyed by String through HibernateEditableDao.
 */
package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("dataSourceDao")
public class DataSourceDaoImpl extends HibernateEditableDao<DataSourceDeclaration, String> implements DataSourceDeclarationDao {

}
