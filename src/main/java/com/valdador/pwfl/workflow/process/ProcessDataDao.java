/*
 * Finds process settings one at a time by process definition, activity definition and field, or
 * all for one process definition.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;
import java.util.List;
import java.util.Optional;

public interface ProcessDataDao extends EditableDao<ProcessData, Long> {

	Optional<ProcessData> findProcessData(String processDefId, String activityDefId, String processFieldName);

	List<ProcessData> findAllProcessDataByProcessDefId(String processDefId);
}
