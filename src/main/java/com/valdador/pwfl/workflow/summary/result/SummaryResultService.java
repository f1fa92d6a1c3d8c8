package com.valdador.pwfl.workflow.summary.result;

import com.valdador.pwfl.support.EditableService;

public interface SummaryResultService extends EditableService<SummaryResultEntity, Long> {

    /**
     * Checks whether summary result exists for given modal task and for
     * specifies process.
     *
     * @param taskId the ID of the modal task
     * @param processId the ID of the process
     * @return result
     */
    boolean existsResult(Long taskId, String processId);

    /**
     * Removes all summary results stored in database for given modal task.
     *
     * @param taskId the ID of the modal task
     */
    void clearResults(Long taskId);

}
