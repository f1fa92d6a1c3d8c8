package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for file name templates of document classes keyed by their Long id.
 */
public interface FileNameTemplateDao extends EditableDao<FileNameTemplate, Long> {

	FileNameTemplate findByDocumentClassId(Long documentClassId);
}
