/*
 * Hibernate implementation of the indexing-request queue. The paged reads build native SQL through
 * the dialect selector, bind the shared named parameters and map the rows back to
 * ElasticIndexingRequest. The count, the error-flag reset and the deletes use criteria or HQL and
 * need no selector.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Date;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

@Repository
public class ElasticIndexingQueueDaoImpl extends HibernateEditableDao<ElasticIndexingRequest, Long>
        implements ElasticIndexingQueueDao {

    /**
     * Both fragments are pasted into the selector's SQL, so they use the parameter names bound in
     * lockedPage; the abandoned fragment adds :olderThan, which is bound only when a date is
     * given.
     */
    private static final String STANDARD = "indexedAt IS NULL AND markedAsError = :markedAsError AND visibleToQueue = :visibleToQueue";

    private static final String ABANDONED = "indexedAt IS NULL AND markedAsError = :markedAsError AND visibleToQueue = :visibleToQueue AND addedAt < :olderThan";

    /**
     * Volatile so a selector set on one thread is seen by the threads that read pages.
     */
    private volatile ElasticIndexingRequestSelector selector;

    @Override
    public void setSelector(ElasticIndexingRequestSelector selector) {
        this.selector = selector;
    }

    @Override
    public List<ElasticIndexingRequest> getNextStandardIndexingRequestsPageWithLock(int pageSize) {
        return lockedPage(STANDARD, "priority DESC, addedAt ASC, id ASC", pageSize, true, null);
    }

    @Override
    public List<ElasticIndexingRequest> getNextAbandonedIndexingRequestsPageWithLock(int pageSize, Date olderThan) {
        // Reads with visibleToQueue false, so only requests never handed to the queue match.
        return lockedPage(ABANDONED, "addedAt ASC, id ASC", pageSize, false, olderThan);
    }

    @Override
    public List<ElasticIndexingRequest> getNextVisibleIndexingRequestsPageWithLock(int pageSize) {
        return getNextStandardIndexingRequestsPageWithLock(pageSize);
    }

    @Override
    public List<ElasticIndexingRequest> getNextInvisibleIndexingRequestsPageWithLock(int pageSize, Date olderThan) {
        return getNextAbandonedIndexingRequestsPageWithLock(pageSize, olderThan);
    }

    @SuppressWarnings("unchecked")
    private List<ElasticIndexingRequest> lockedPage(String where, String orderBy, int pageSize, boolean visibleToQueue, Date olderThan) {
        // Throws IllegalStateException before any SQL is built when setSelector was never called.
        Assert.state(selector != null, "No indexing request selector set for the database");
        SQLQuery query = getSession().createSQLQuery(selector.selectPageWithLock(where, orderBy));
        // Maps the selected columns onto the entity, which is why each selector selects every
        // column.
        query.addEntity(ElasticIndexingRequest.class);
        query.setParameter("pageSize", pageSize);
        query.setParameter("markedAsError", false);
        query.setParameter("visibleToQueue", visibleToQueue);
        // Only the abandoned query contains :olderThan; the standard read passes null so that
        // parameter is not bound.
        if (olderThan != null) {
            query.setParameter("olderThan", olderThan);
        }
        return query.list();
    }

    @Override
    public long countRemainingStandardIndexingRequests() {
        DetachedCriteria criteria = DetachedCriteria.forClass(ElasticIndexingRequest.class);
        criteria.add(Restrictions.isNull("indexedAt"));
        criteria.add(Restrictions.eq("markedAsError", false));
        criteria.add(Restrictions.eq("visibleToQueue", true));
        return countByCriteria(criteria);
    }

    @Override
    public void cleanUpErrorFlagOnAllElasticRequests() {
        getSession().createQuery("UPDATE ElasticIndexingRequest SET markedAsError = false WHERE markedAsError = true")
                .executeUpdate();
    }

    @Override
    public void deleteAllIndexingRequests() {
        getSession().createQuery("DELETE FROM ElasticIndexingRequest").executeUpdate();
    }

    @Override
    public void deleteAlreadyIndexedEntries(Date date) {
        // Requests still waiting (indexedAt null) are kept; with date D, a request indexed exactly
        // at D also stays, since the comparison is strict.
        getSession().createQuery("DELETE FROM ElasticIndexingRequest WHERE indexedAt IS NOT NULL AND indexedAt < :date")
                .setParameter("date", date)
                .executeUpdate();
    }
}
