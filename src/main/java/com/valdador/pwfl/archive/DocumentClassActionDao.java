package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * DAO for actions of document classes keyed by their Long id.
 */
public interface DocumentClassActionDao extends EditableDao<DocumentClassAction, Long> {

	List<DocumentClassAction> findByDocumentClass(Long docClassId, String... joins);
}
