/*
 * Spring repository bean for OrganizationalUnit entities keyed by Long, inheriting all persistence
 * behavior from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("organizationalUnitDao")
public class OrganizationalUnitDaoImpl extends HibernateEditableDao<OrganizationalUnit, Long> implements
        OrganizationalUnitDao {

}
