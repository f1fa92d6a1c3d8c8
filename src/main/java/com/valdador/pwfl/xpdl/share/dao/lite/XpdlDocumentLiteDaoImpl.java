/*
 * Implements the lightweight document queries with Hibernate, using Criteria to filter by owner
 * and HQL to find documents with in-progress shares. Each paged query first counts the full match
 * set, then fetches one page, and returns both in a CountedResult.
 */
package com.valdador.pwfl.xpdl.share.dao.lite;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;
import com.valdador.pwfl.xpdl.share.entity.share.state.XpdlShareState;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class XpdlDocumentLiteDaoImpl extends HibernateEditableDao<XpdlDocumentLite, Long>
        implements XpdlDocumentLiteDao {

    @Override
    public CountedResult<XpdlDocumentLite> getXpdlDocumentLiteForUser(Integer start, Integer limit,
            String sortField, SortDirection sortDirection, String userId) {

        DetachedCriteria criteria = DetachedCriteria.forClass(XpdlDocumentLite.class);
        criteria.add(Restrictions.eq("userId", userId));
        // The count runs before any order is added, and its total covers all of the user's
        // documents, not only the requested page.
        long total = countByCriteria(criteria);

        // With no sortField, rows come back in database order. Any direction other than ASC,
        // including null, sorts descending.
        if (sortField != null) {
            if (sortDirection == SortDirection.ASC) {
                criteria.addOrder(Order.asc(sortField));
            } else {
                criteria.addOrder(Order.desc(sortField));
            }
        }

        // Clears any projection on the reused criteria so the fetch returns entities, not a count.
        criteria.setProjection(null);
        List<XpdlDocumentLite> list = findByCriteria(criteria, start, limit);

        CountedResult<XpdlDocumentLite> result = new CountedResult<>();

        result.setData(list);
        result.setTotal(total);

        return result;
    }

    @Override
    public CountedResult<XpdlDocumentLiteView> getAllXpdlDocumentsLiteInProgress(Integer start, Integer limit) {
        // Counts distinct ids because the join yields one row per matching share, so a document
        // with two in-progress shares would otherwise be counted twice.
        Long total = getSession().createQuery(
                "select count(distinct x.id) from XpdlDocumentLite x " +
                    "join x.documentShares ds where ds.state = :state", Long.class)
                .setParameter("state", XpdlShareState.IN_PROGRESS).uniqueResult();
        // An HQL constructor expression needs the fully qualified class name.
        String viewClass = XpdlDocumentLiteView.class.getCanonicalName();
        // distinct removes the repeats produced by the share join, so each document appears once
        // and the page size matches the count.
        Query<XpdlDocumentLiteView> query = getSession().createQuery(
                "select distinct new " + viewClass + "(x.id, x.userId, x.processName)" +
                    " from XpdlDocumentLite x " +
                    "join x.documentShares ds where ds.state = :state", XpdlDocumentLiteView.class)
                .setParameter("state", XpdlShareState.IN_PROGRESS);
        // A null start or limit leaves that bound unset; with both null, every in-progress
        // document is returned.
        if (start != null) {
            query.setFirstResult(start);
        }
        if (limit != null) {
            query.setMaxResults(limit);
        }

        return new CountedResult<>(total, query.list());
    }

    @Override
    public List<XpdlDocumentLite> getAllXpdlDocumentsLiteForUser(String userName) {
        DetachedCriteria criteria = DetachedCriteria.forClass(XpdlDocumentLite.class);
        criteria.add(Restrictions.eq("userId", userName));

        // Unpaged and unsorted.
        return findByCriteria(criteria);
    }
}
