/*
 * Hibernate data access for ProcessData rows, entries stored per process definition, optionally
 * per activity definition, under a field name. Each lookup builds a DetachedCriteria on
 * processTypeName and runs it through the inherited finder methods.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("processDataDao")
public class ProcessDataDaoImpl extends HibernateEditableDao<ProcessData, Long> implements ProcessDataDao {
	
	/**
	 * Example: (P1, null, icon) matches a P1 row with field icon whose task type is null or empty,
	 * but not a P1 row whose task type is A1.
	 */
	@Override
	public Optional<ProcessData> findProcessData(String processDefId, String activityDefId,
			String processFieldName) {
		
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessData.class);
		dc.add(Restrictions.eq("processTypeName", processDefId));
		
		// Without an activity definition id, only process-level entries match: those whose task
		// type is empty or null.
		if (StringUtils.isNotBlank(activityDefId)) {
			dc.add(Restrictions.eq("taskTypeName", activityDefId));
		}
		else {
			Disjunction or = Restrictions.disjunction();
			or.add(Restrictions.eq("taskTypeName", ""));
			or.add(Restrictions.isNull("taskTypeName"));
			dc.add(or);
		}
		
		dc.add(Restrictions.eq("processFieldName", processFieldName));

		// Empty Optional when no row matches.
		return Optional.ofNullable(findOne(dc));
	}
	
	@Override
	public List<ProcessData> findAllProcessDataByProcessDefId(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessData.class);
		dc.add(Restrictions.eq("processTypeName", processDefId));

		return findByCriteria(dc);
	}

}
