/*
 * Provides data access for FileNameTemplate entities on top of HibernateEditableDao, adding a
 * lookup of the template that belongs to a document class.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("fileNameTemplateDao")
public class FileNameTemplateDaoImpl extends HibernateEditableDao<FileNameTemplate, Long> implements FileNameTemplateDao {

	/**
	 * Filters on the document class id and returns the single match through findOne.
	 */
	@Override
	public FileNameTemplate findByDocumentClassId(Long documentClassId) {
		DetachedCriteria dc = DetachedCriteria.forClass(FileNameTemplate.class);
		dc.add(Restrictions.eq("documentClass.id", documentClassId));

		return findOne(dc);
	}


}
