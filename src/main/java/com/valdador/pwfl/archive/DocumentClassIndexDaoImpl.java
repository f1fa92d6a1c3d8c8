/*
 * Finds the indexes defined for one document class, using the criteria support of the generic
 * editable Hibernate DAO.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

import org.springframework.stereotype.Repository;

@Repository("documentClassIndexDao")
public class DocumentClassIndexDaoImpl extends HibernateEditableDao<DocumentClassIndex, Long> implements
		DocumentClassIndexDao {

	@Override
	public List<DocumentClassIndex> findByDocumentClassId(Long documentClassId) {
		// Filters on the id of the documentClass association and adds no ordering, unlike the
		// service's findByDocumentClass.
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class)
				.add(Restrictions.eq("documentClass.id", documentClassId));
		return findByCriteria(dc);
	}
}
