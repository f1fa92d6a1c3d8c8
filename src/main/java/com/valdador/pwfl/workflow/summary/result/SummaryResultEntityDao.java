package com.valdador.pwfl.workflow.summary.result;

import com.valdador.pwfl.support.EditableDao;

/**
 * Adds a lookup by task and process, and bulk deletion by task, to the generic DAO.
 */
interface SummaryResultEntityDao extends EditableDao<SummaryResultEntity, Long> {

    boolean existsResult(Long taskId, String processId);

    void clearResults(Long taskId);
}
