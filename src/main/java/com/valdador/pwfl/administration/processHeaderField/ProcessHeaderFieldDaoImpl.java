/*
 * Hibernate criteria lookups for process header field rows of one process definition.
 * getProcessHeaderField fetches the row for a single header type, and getProcessHeaderFields
 * returns all rows of the process.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessHeaderFieldDaoImpl extends HibernateEditableDao<ProcessHeaderField, Long> implements ProcessHeaderFieldDao {

	@Override
	public Optional<ProcessHeaderField> getProcessHeaderField(String processDefId, ProcessHeaderFieldType type) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessHeaderField.class);
        dc.add(Restrictions.eq("processDefId", processDefId));
        dc.add(Restrictions.eq("type", type));
		// When no row matches, the result is an empty Optional.
		return Optional.ofNullable(findOne(dc));
	}

	@Override
	public List<ProcessHeaderField> getProcessHeaderFields(String processDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessHeaderField.class);
        dc.add(Restrictions.eq("processDefId", processDefId));
        // Rows are returned in ascending position order, which is the order the cache holds them
        // in.
        dc.addOrder(Order.asc("position"));
        return findByCriteria(dc);
	}
	
}
