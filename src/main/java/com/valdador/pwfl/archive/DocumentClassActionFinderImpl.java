/*
 * Finder for document class actions, registered as a Spring service and also declared through
 * @Provides under its interface. It selects actions in three ways: by document class and event
 * type, by document class alone with optional fetch joins, or by process definition id and event
 * type. Each event type is turned into a stored source name through ActionTable.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.ActionTable;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassActionFinder")
@Provides(DocumentClassActionFinder.class)
public class DocumentClassActionFinderImpl extends BaseFinderImpl<DocumentClassAction, Long, DocumentClassActionDao> implements DocumentClassActionFinder {

    @Autowired
    public void setDao(DocumentClassActionDao dao) {
        this.dao = dao;
    }

    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<DocumentClassAction> findByType(Long docClassId, DocumentEventTypes eventType) {
        String source = ActionTable.getSourceName(eventType);
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
        dc.add(Restrictions.eq("source", source));
        // createCriteria moves the criteria onto the documentClass association, so the following
        // idEq matches the document class id and not the action id.
        dc = dc.createCriteria("documentClass");
        dc.add(Restrictions.idEq(docClassId));
        return dao.findByCriteria(dc);
    }
    
    @Transactional
    public List<DocumentClassAction> findByDocumentClass(Long dcId) {
        // Delegates with an empty join array, so no association is fetch-joined.
        return findByDocumentClass(dcId, new String[]{});
    }
    
    @SuppressWarnings("unchecked")
    @Transactional
    public List<DocumentClassAction> findByDocumentClass(Long dcId, String ... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
        dc.add(Restrictions.eq("documentClass.id", dcId));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(dc);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    @Transactional
    public List<DocumentClassAction> findDocumentClassActionByProcessDefId(String procDefId, DocumentEventTypes eventType) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
        // Here value holds the process definition id, so only actions of that definition whose
        // source matches the event type are returned.
        dc.add(Restrictions.eq("value", procDefId));
        dc.add(Restrictions.eq("source", ActionTable.getSourceName(eventType)));
        return findByCriteria(dc);
    }
}
