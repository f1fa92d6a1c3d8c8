package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for document classes keyed by their Long id; also creates and drops the index table pm_idx000&lt;id&gt; of a class.
 */
public interface DocumentClassDao extends EditableDao<DocumentClass, Long> {

	void createDocClassTable(Long docClassId);

	void deleteDocClassTable(Long docClassId);
}
