/*
 * Hibernate-backed implementation of the distinction DAO. Every method runs in a Spring
 * transaction, and the view lookup builds a criteria query that it hands to the inherited
 * findByCriteria.
 */
package com.valdador.pwfl.view.dao.variableDistinguishTable;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.view.distinction.VariableDistinguishTable;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class VariableDistinguishTableDaoImpl
		extends HibernateEditableDao<VariableDistinguishTable, Long>
		implements VariableDistinguishTableDao {

	public List<VariableDistinguishTable> getVariableDistinguishTablesForView(Long viewId) {
		// The viewId column holds text, so the numeric id is converted before matching; view 42 is
		// matched as "42".
		DetachedCriteria dc = DetachedCriteria.forClass(VariableDistinguishTable.class)
				.add(Restrictions.eq("viewId", String.valueOf(viewId)));
		return findByCriteria(dc);
	}

}
