/*
 * Hibernate-backed implementation of that DAO, registered as a Spring repository, with every
 * operation inherited from HibernateEditableDao and none added here.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import org.springframework.stereotype.Repository;

@Repository
public class DelegatedActivityDaoImpl extends HibernateEditableDao<DelegatedActivity, Long> implements DelegatedActivityDao {

}
