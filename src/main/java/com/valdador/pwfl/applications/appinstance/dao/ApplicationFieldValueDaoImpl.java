/*
 * Implements those field-value queries with Hibernate detached criteria that filter on the ids of
 * the associated instance and field definition, run through the inherited criteria search.
 */
package com.valdador.pwfl.applications.appinstance.dao;

import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationFieldValueDaoImpl extends HibernateEditableDao<ApplicationFieldValue, Long>
		implements ApplicationFieldValueDao {

	@Override
	public void deleteByFieldDefinitionId(Long fieldDefinitionId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldValue.class);
		dc.add(Restrictions.eq("fieldDefinition.id", fieldDefinitionId));
		// Matches are loaded, then removed one by one through the inherited delete rather than by
		// one bulk statement.
		for(ApplicationFieldValue fieldValue : findByCriteria(dc)) {
			delete(fieldValue);
		}
	}
	
	@Override
	public ApplicationFieldValue findByInstanceIdAndFieldDefinitionId(Long instanceId, Long fieldDefinitionId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldValue.class);
		dc.add(Restrictions.eq("instance.id", instanceId));
		dc.add(Restrictions.eq("fieldDefinition.id", fieldDefinitionId));
		List<ApplicationFieldValue> values = findByCriteria(dc);
		// Returns the first match, or null when none exists; any extra matches for the same pair
		// are ignored.
		return values.isEmpty() ? null : values.get(0);
	}
}
