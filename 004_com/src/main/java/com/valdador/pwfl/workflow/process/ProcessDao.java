package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseDao;

import java.util.List;
import java.util.Map;

public interface ProcessDao extends BaseDao<Process, Long> {

	String getProcessIdxTableName(String processDefId);

	void deleteProcessDataFromIdxTable(String processId);

	com.valdador.pwfl.workflow.process.Process getByProcessId(String processId, String... joins);

	List<Map<String, Object>> findByIndexes(String processDefId, Map<String, Object> indexes);
}
