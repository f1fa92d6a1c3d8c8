package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ProcessFinder extends BaseFinder<Process, Long> {

	List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, String... joins);

	List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters, String... joins);

	CountedResult<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, String... joins);

	List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, List<Sorter> sorters, String... joins);

	CountedResult<Process> findByIndexes(String processDefId, Map<String, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	boolean exists(String processDefId, List<IndexFilter> indexFilters, String... joins);

	List<String> findProcessId(String processDefId, List<IndexFilter> indexFilters, String... joins);

	List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes);

	List<Process> findByProcessDefinitionId(String processDefId);

	Set<Process> findProcessesByFileId(Long id);

	String findProcessIdByActivityId(String activityId);

	void setDao(ProcessDao dao);
}
