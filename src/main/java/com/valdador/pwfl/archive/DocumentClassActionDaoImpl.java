/*
 * Loads the actions configured for one document class, optionally fetching named associations in
 * the same query.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("documentClassActionDao")
public class DocumentClassActionDaoImpl extends HibernateEditableDao<DocumentClassAction, Long> implements DocumentClassActionDao {

    @SuppressWarnings("unchecked")
	@Override
    public List<DocumentClassAction> findByDocumentClass(Long docClassId, String ... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
        dc.add(Restrictions.eq("documentClass.id", docClassId));
        // Each name is an association path of the action, such as "documentClass", switched to
        // join fetching; passing none leaves fetching as mapped.
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(dc);
    }
    
}
