/*
 * Finder for processes by Long id. It can also return engine process id strings for one
 * definition, matched either against index filters or against a map of index values.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import java.util.List;
import java.util.Map;

public interface ProcessFinder extends BaseFinder<Process, Long> {

	List<String> findProcessId(String processDefId, List<IndexFilter> indexFilters, String... joins);

	List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes);
}
