/*
 * Looks up document class protection entries by two parts of their composite key: the resource id
 * and whether that resource is a group.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("DocProtConditionLogicConnDao")
public class DocProtConditionLogicConnDaoImpl extends HibernateEditableDao<DocumentClassProtection, DocumentClassProtectionPk>
implements DocumentClassProtectionDao {

    @SuppressWarnings("unchecked")
    @Override
    public List<DocumentClassProtection> getByResource(String resourceId, boolean isGroup) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassProtection.class);
        dc.add(Restrictions.eq("pk.resourceId", resourceId));
        // Both key parts must match, so the same id used for a user and for a group gives separate
        // result sets.
        dc.add(Restrictions.eq("pk.isGroup", isGroup));
        return findByCriteria(dc);
    }
    
}
