/*
 * Finds processes by their string process id and manages the per-definition index table holding
 * process data.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseDao;

public interface ProcessDao extends BaseDao<Process, Long> {

	String getProcessIdxTableName(String processDefId);

	void deleteProcessDataFromIdxTable(String processId);

	com.valdador.pwfl.workflow.process.Process getByProcessId(String processId, String... joins);
}
