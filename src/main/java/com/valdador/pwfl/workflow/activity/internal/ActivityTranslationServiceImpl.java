/*
 * Looks up activity translation rows by package, process definition and activity definition. The
 * queries are Hibernate criteria run through the inherited finder methods, and the DAO arrives
 * through setter injection. No class-level @Transactional is present, so only the two annotated
 * query methods open a transaction.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.activity.ActivityTranslationDao;
import com.valdador.pwfl.workflow.activity.ActivityTranslationService;
import com.valdador.pwfl.workflow.activity.ActivityTranslationTable;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(ActivityTranslationService.class)
public class ActivityTranslationServiceImpl extends BaseFinderImpl<ActivityTranslationTable, Long, ActivityTranslationDao>
        implements ActivityTranslationService {

    @Autowired
    public void setDao(ActivityTranslationDao dao) {
        this.dao = dao;
    }

    @Transactional
    @Override
    public List<ActivityTranslationTable> getByDefinitionId(String packageId, String processDefId, String activityDefId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ActivityTranslationTable.class);
        detachedCriteria.add(Restrictions.eq("packageId", packageId));
        detachedCriteria.add(Restrictions.eq("processDefId", processDefId));
        detachedCriteria.add(Restrictions.eq("activityDefId", activityDefId));
        return findByCriteria(detachedCriteria);
    }

    @Transactional
    public ActivityTranslationTable getActivityTranslationTableByDefinitionIdAndLocale(String packageId, String processDefId, String activityDefId,
                                                                                       String language) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ActivityTranslationTable.class);
        detachedCriteria.add(Restrictions.eq("id.packageId", packageId));
        detachedCriteria.add(Restrictions.eq("id.processDefId", processDefId));
        detachedCriteria.add(Restrictions.eq("id.activityDefId", activityDefId));
        detachedCriteria.add(Restrictions.eq("id.language", language));
        return findOne(detachedCriteria);
    }
}
