/*
 * Serves document class indexes and their translations, with each public method in a transaction.
 * The lookup without a sorter defaults to ascending orderId and delegates to the sorter variant.
 * That variant orders on the index entity, narrows through a subcriteria on documentClass and runs
 * the query through the DAO set by setDao. Translations come straight from the translation DAO.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.dao.DocumentClassIndexTranslationDao;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;
import java.util.Locale;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassIndexService")
@Provides(DocumentClassIndexFinder.class)
public class DocumentClassIndexServiceImpl extends
		BaseFinderImpl<DocumentClassIndex, Long, DocumentClassIndexDao> implements DocumentClassIndexFinder {

	@Autowired
	public void setDao(DocumentClassIndexDao dao) {
		// Setter injection fills the inherited dao field that findByDocumentClass queries through.
		super.dao = dao;
	}

	@Autowired
	private DocumentClassIndexTranslationDao indexTranslationDao;

	@Override
	@Transactional
	public List<DocumentClassIndexTranslation> findDocumentClassIndexTranslationsForLocale(Locale locale, String... joins) {
		return indexTranslationDao.findByLocale(locale, joins);
	}

	@Override
	@Transactional
	public List<DocumentClassIndex> findByDocumentClass(Long docClassId) {
		Sorter sorter = new Sorter("orderId", SortDirection.ASC);
		return findByDocumentClass(docClassId, sorter);
	}

	@Transactional
	public List<DocumentClassIndex> findByDocumentClass(Long docClassId, Sorter sorter) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class);
		if (sorter != null) {
			// Any direction other than ASC sorts descending.
			if (sorter.getDirection() == SortDirection.ASC)
				dc.addOrder(Order.asc(sorter.getProperty()));
			else
				dc.addOrder(Order.desc(sorter.getProperty()));
		}
		// The order was added on the root, so it names an index property; after this reassignment
		// idEq compares the document class id, while the query still returns DocumentClassIndex
		// rows.
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));

		return dao.findByCriteria(dc);
	}

}
