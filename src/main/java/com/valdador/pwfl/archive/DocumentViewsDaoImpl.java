/*
 * Implements the three view lookups with Hibernate DetachedCriteria on DocumentViewsTable. Each
 * filters by equality on mapped properties and hands execution to the inherited findOne or
 * findByCriteria.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for document views; a view is found by process and name, or listed by process or
 * by user.
 */
@Repository("documentViewsDao")
public class DocumentViewsDaoImpl extends HibernateEditableDao<DocumentViewsTable, Long> implements DocumentViewsDao {

	@Override
	public DocumentViewsTable getDocumentView(String processDefId, String documentViewName) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentViewsTable.class);
		dc.add(Restrictions.eq("proc_def_id", processDefId));
		// Both restrictions are combined with AND, so a view matches only when the process
		// definition and the name are both equal.
		dc.add(Restrictions.eq("document_view_name", documentViewName));
		// The single-result lookup comes from HibernateEditableDao rather than from a list query.
		return findOne(dc);
	}

	@Override
	public List<DocumentViewsTable> getDocumentViewsByProcessDefId(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentViewsTable.class);
		dc.add(Restrictions.eq("proc_def_id", processDefId));
		// All views of the process definition come back as a list, with no order added here.
		return findByCriteria(dc);
	}

	@Override
	public List<DocumentViewsTable> getDocumentViewsByUsername(String username) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentViewsTable.class);
		// The username is compared with the user_id property of the view row.
		dc.add(Restrictions.eq("user_id", username));
		return findByCriteria(dc);
	}
}
