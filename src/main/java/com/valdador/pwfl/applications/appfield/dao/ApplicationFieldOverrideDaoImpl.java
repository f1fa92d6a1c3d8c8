/*
 * Implements override queries with Hibernate criteria. Every delete method first loads the
 * matching overrides and then removes them one at a time through the inherited delete. Work
 * therefore grows with the number of rows, and each removal goes through the session rather than a
 * single bulk statement.
 */
package com.valdador.pwfl.applications.appfield.dao;

import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldOverride;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationFieldOverrideDaoImpl extends HibernateEditableDao<ApplicationFieldOverride, Long>
        implements ApplicationFieldOverrideDao {

    @Override
    public List<ApplicationFieldOverride> findByApplicationIdAndAppObjectId(Long applicationId, Long appObjectId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldOverride.class);
        dc.add(Restrictions.eq("application.id", applicationId));
        // An override has no direct link to an application object, so an alias joins its field
        // definition and the filter reads that definition's appObject.id.
        dc.createAlias("fieldDefinition", "fd");
        dc.add(Restrictions.eq("fd.appObject.id", appObjectId));
        return findByCriteria(dc);
    }

    @Override
    public ApplicationFieldOverride findByApplicationIdAndFieldDefinitionId(Long applicationId, Long fieldDefinitionId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldOverride.class);
        dc.add(Restrictions.eq("application.id", applicationId));
        dc.add(Restrictions.eq("fieldDefinition.id", fieldDefinitionId));
        List<ApplicationFieldOverride> found = findByCriteria(dc);
        // The unique constraint on application and definition leaves at most one match; an empty
        // result gives null rather than an exception.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void deleteByApplicationIdAndAppObjectId(Long applicationId, Long appObjectId) {
        // Reuses the joined finder above, so deletion targets exactly the rows it returns.
        for (ApplicationFieldOverride override : findByApplicationIdAndAppObjectId(applicationId, appObjectId)) {
            delete(override);
        }
    }

    @Override
    public void deleteByApplicationId(Long applicationId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldOverride.class);
        dc.add(Restrictions.eq("application.id", applicationId));
        for (ApplicationFieldOverride override : findByCriteria(dc)) {
            delete(override);
        }
    }

    @Override
    public void deleteByAppObjectId(Long appObjectId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldOverride.class);
        dc.createAlias("fieldDefinition", "fd");
        dc.add(Restrictions.eq("fd.appObject.id", appObjectId));
        // Uses the same alias join as the finder but has no application filter, so overrides from
        // every application for that object are removed.
        for (ApplicationFieldOverride override : findByCriteria(dc)) {
            delete(override);
        }
    }

    @Override
    public void deleteByFieldDefinitionId(Long fieldDefinitionId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldOverride.class);
        dc.add(Restrictions.eq("fieldDefinition.id", fieldDefinitionId));
        for (ApplicationFieldOverride override : findByCriteria(dc)) {
            delete(override);
        }
    }

}
