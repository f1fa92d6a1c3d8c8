/*
 * Spring repository bean for SystemParameter entities with Long keys; all behaviour is inherited
 * from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("systemParameterDao")
public class SystemParameterDaoImpl extends HibernateEditableDao<SystemParameter, Long> implements SystemParamterDao {

}
