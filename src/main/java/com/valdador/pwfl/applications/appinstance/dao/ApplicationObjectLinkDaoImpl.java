/*
 * Implements link queries with Hibernate detached criteria: the linked-instance side is searched
 * or counted, while the parent-instance side is used only to delete links.
 */
package com.valdador.pwfl.applications.appinstance.dao;

import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectLink;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationObjectLinkDaoImpl extends HibernateEditableDao<ApplicationObjectLink, Long>
		implements ApplicationObjectLinkDao {

	@Override
	public List<ApplicationObjectLink> findByLinkedInstanceId(Long linkedInstanceId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectLink.class);
		dc.add(Restrictions.eq("linkedInstance.id", linkedInstanceId));
		return findByCriteria(dc);
	}

	@Override
	public void deleteByParentInstanceId(Long parentInstanceId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectLink.class);
		dc.add(Restrictions.eq("parentInstance.id", parentInstanceId));
		// Each matching link is loaded and deleted singly; when the parent has no links the loop
		// does nothing.
		for(ApplicationObjectLink link : findByCriteria(dc)) {
			delete(link);
		}		
	}
	
	@Override
	public boolean existsByLinkedInstanceId(Long linkedInstanceId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectLink.class);
		dc.add(Restrictions.eq("linkedInstance.id", linkedInstanceId));
		// True when at least one link points at the instance, found by counting rather than
		// loading rows.
		return countByCriteria(dc) > 0;
	}
}
