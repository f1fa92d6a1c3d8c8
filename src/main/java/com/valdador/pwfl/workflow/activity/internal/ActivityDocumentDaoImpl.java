/*
 * Hibernate DAO for ActivityDocument records, with one extra query. That query streams the ids of
 * the processes whose documents point to a given file.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.EntityScroll;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentDao;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("activityDocumentDao")
public class ActivityDocumentDaoImpl extends HibernateEditableDao<ActivityDocument, Long> implements ActivityDocumentDao {

    @Override
    public EntityScroll<String> scrollProcessesByFileId(Long fileId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);

        // The alias joins the process association so that the projection below can reach
        // process.processId.
        dc.createAlias("process", "process");

        dc.add(Restrictions.eq("file.id", fileId));

        // Because of the distinct projection, a process that has several documents for the same
        // file is returned only once.
        dc.setProjection(Projections.distinct(Projections.property("process.processId")));

        Criteria criteria = dc.getExecutableCriteria(getSession());

        return new EntityScroll<>(criteria.scroll());
    }
}
