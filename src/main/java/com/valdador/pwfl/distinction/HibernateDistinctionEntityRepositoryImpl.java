/*
 * Hibernate-backed storage for distinction rows. Create, read, update and delete are inherited
 * from HibernateEditableDao, and a criteria query for one view is added.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

class HibernateDistinctionEntityRepositoryImpl extends HibernateEditableDao<VariableDistinguishTable, Long>
        implements JpaDistinctionEntityRepository {
    @Override
    public List<VariableDistinguishTable> findByViewId(Long id) {
        // viewId is a string property, so the Long is matched as text, and 42 matches "42".
        DetachedCriteria dc = DetachedCriteria.forClass(VariableDistinguishTable.class)
                .add(Restrictions.eq("viewId", String.valueOf(id)));
        return findByCriteria(dc);
    }
}
