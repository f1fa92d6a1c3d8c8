/*
 * Hibernate DAO for Activity records. Its constructor sets the inherited type field to
 * ActivityEntity.class in place of the Activity type parameter.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;

import org.springframework.stereotype.Repository;

@Repository("activityDao")
public class ActivityDaoImpl extends HibernateEditableDao<Activity, Long> implements ActivityDao {

    public ActivityDaoImpl() {
        this.type = ActivityEntity.class;
    }

}
