/*
 * Hibernate DAO for ActivityAssignment entities with Long ids. All behaviour is inherited from
 * HibernateBaseDao, and Spring registers it as activityAssignmentDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityAssignmentDao;

import org.springframework.stereotype.Repository;

@Repository("activityAssignmentDao")
public class ActivityAssignmentDaoImpl extends HibernateBaseDao<ActivityAssignment, Long> implements ActivityAssignmentDao {
}
