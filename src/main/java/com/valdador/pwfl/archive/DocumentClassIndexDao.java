package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * DAO for indexes of document classes keyed by their Long id.
 */
public interface DocumentClassIndexDao extends EditableDao<DocumentClassIndex, Long> {

	/**
	 * The indexes of the given document class.
	 */
	List<DocumentClassIndex> findByDocumentClassId(Long documentClassId);
}
