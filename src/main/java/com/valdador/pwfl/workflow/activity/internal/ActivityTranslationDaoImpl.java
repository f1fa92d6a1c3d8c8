/*
 * Hibernate DAO for ActivityTranslationTable rows with Long ids. All behaviour is inherited from
 * HibernateBaseDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.activity.ActivityTranslationDao;
import com.valdador.pwfl.workflow.activity.ActivityTranslationTable;

import org.springframework.stereotype.Repository;

@Repository
public class ActivityTranslationDaoImpl extends HibernateBaseDao<ActivityTranslationTable, Long> implements ActivityTranslationDao {
}
