/*
 * Builds Hibernate criteria that filter shares by their parent document's id and runs them through
 * the inherited find and count helpers. The paged method counts first, then adds the distinct
 * transformer and ordering, and wraps the page and total in a CountedResult.
 */
package com.valdador.pwfl.xpdl.share.dao.share;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.xpdl.share.entity.share.XpdlDocumentShare;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class XpdlDocumentShareDaoImpl extends HibernateEditableDao<XpdlDocumentShare, Long> implements XpdlDocumentShareDao {

    @Override
    public List<XpdlDocumentShare> getAllDocumentSharesForXpdlDocument(Long id) {
        DetachedCriteria criteria = DetachedCriteria.forClass(XpdlDocumentShare.class);
        // The document association is loaded by a separate select rather than a join.
        criteria.setFetchMode("xpdlDocument", FetchMode.SELECT);

        criteria.add(Restrictions.eq("xpdlDocument.id", id));

        return findByCriteria(criteria);
    }

    @Override
    public CountedResult<XpdlDocumentShare> getDocumentSharesForXpdlDocument(Long id, Integer start, Integer limit, String orderBy, SortDirection orderDirection) {
        DetachedCriteria criteria = DetachedCriteria.forClass(XpdlDocumentShare.class);
        criteria.setFetchMode("xpdlDocument", FetchMode.SELECT);

        criteria.add(Restrictions.eq("xpdlDocument.id", id));

        // The count runs before the criteria is changed below, so ordering and the distinct
        // transformer never reach the count query.
        long total = countByCriteria(criteria);

        // Collapses duplicate root rows into one share each.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        if (orderBy != null) {
            // Any direction other than ASC, including null, sorts descending; orderBy is used
            // directly as a property name.
            if (orderDirection == SortDirection.ASC) {
                criteria.addOrder(Order.asc(orderBy));
            } else {
                criteria.addOrder(Order.desc(orderBy));
            }
        }

        List<XpdlDocumentShare> list = findByCriteria(criteria, start, limit);
        CountedResult<XpdlDocumentShare> result = new CountedResult<>();
        result.setData(list);
        result.setTotal(total);
        return result;
    }
}
