/*
 * Looks up Deadline records through the generic finder logic in BaseFinderImpl. Spring injects the
 * DeadlineDao through setDao. getByActivityId builds a Hibernate criteria query and hands it to
 * the inherited findByCriteria.
 */
package com.valdador.pwfl.workflow.deadline.internal;

import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.deadline.Deadline;
import com.valdador.pwfl.workflow.deadline.DeadlineDao;
import com.valdador.pwfl.workflow.deadline.DeadlineService;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeadlineServiceImpl extends BaseFinderImpl<Deadline, Long, DeadlineDao>
        implements DeadlineService {

    /**
     * {@inheritDoc}
     */
    @Autowired
    @Override
    public void setDao(final DeadlineDao dao) {
        // Fills the dao field declared in BaseFinderImpl; Spring calls this setter when it creates
        // the bean.
        this.dao = dao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public List<Deadline> getByActivityId(final Long activityId) {
        // The criteria is built without a Hibernate session and bound to one when the query runs.
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(Deadline.class);
        // Keeps only deadlines whose activityId property equals the given id.
        detachedCriteria.add(Restrictions.eq("activityId", activityId));
        return this.findByCriteria(detachedCriteria);
    }

}
