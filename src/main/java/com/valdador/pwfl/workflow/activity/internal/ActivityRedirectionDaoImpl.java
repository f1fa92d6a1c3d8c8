/*
 * Provides the Spring repository bean for ActivityRedirection entities with Long identifiers; it
 * adds no members, so every operation comes from HibernateEditableDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionDao;

import org.springframework.stereotype.Repository;

/**
 * Lookups or injection by name must use this bean name.
 */
@Repository("activityRedirectionDao")
public class ActivityRedirectionDaoImpl extends HibernateEditableDao<ActivityRedirection, Long> implements ActivityRedirectionDao {

	
	
}
