/*
 * Implements the instance queries with Hibernate detached criteria on the associated application
 * and app object ids; the list methods return every match, while the existence check counts rows
 * instead.
 */
package com.valdador.pwfl.applications.appinstance.dao;

import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectInstance;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationObjectInstanceDaoImpl extends HibernateEditableDao<ApplicationObjectInstance, Long>
		implements ApplicationObjectInstanceDao {

	@Override
	public List<ApplicationObjectInstance> findByAppObjectId(Long appObjectId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectInstance.class);
		dc.add(Restrictions.eq("appObject.id", appObjectId));
		return findByCriteria(dc);
	}

	@Override
	public List<ApplicationObjectInstance> findByApplicationId(Long applicationId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectInstance.class);
		dc.add(Restrictions.eq("application.id", applicationId));
		return findByCriteria(dc);
	}
	
	@Override
	public List<ApplicationObjectInstance> findByApplicationIdAndAppObjectId(Long applicationId, Long appObjectId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectInstance.class);
		// Both restrictions go into one criteria, so only instances that match the application and
		// the app object together are returned.
		dc.add(Restrictions.eq("application.id", applicationId));
		dc.add(Restrictions.eq("appObject.id", appObjectId));
		return findByCriteria(dc);
	}

	@Override
	public boolean existsByAppObjectId(Long appObjectId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectInstance.class);
		dc.add(Restrictions.eq("appObject.id", appObjectId));
		// Counting avoids loading entities; a count of one or more, for example a single instance,
		// yields true, and zero yields false.
		return countByCriteria(dc) > 0;
	}
}
