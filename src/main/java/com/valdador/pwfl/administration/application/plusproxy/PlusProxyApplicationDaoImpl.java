/*
 * Spring repository that binds this DAO contract to the generic Hibernate editable DAO.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
class PlusProxyApplicationDaoImpl extends HibernateEditableDao<PlusProxyApplication, String> implements PlusProxyApplicationDao {
}
