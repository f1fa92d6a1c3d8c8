/*
 * Service contract for process work: reading a process and its context, creating and starting
 * processes from a ProcessBuilderDefinition, and listing process types and a definition's activity
 * types, participants and indexes. It also links archive document classes to definitions and
 * deletes or aborts processes. Processes are addressed by their engine id string and definitions
 * by their definition id string, while document class links use Long ids.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import java.util.List;
import java.util.Map;

public interface ProcessService {

	/**
	 * The fully qualified name points at the workflow Process type, not java.lang.Process.
	 */
	com.valdador.pwfl.workflow.process.Process getProcess(String processId, String... joins);

	Map<String, Object> getProcessContext(String processId);

	void setProcessContext(String processId, Map<String, Object> contextMap);

	void deleteProcess(String processId);

	ProcessDefinition getProcessDefinition(String processDefId);

	List<ProcessType> getAllProcessTypes(boolean allVersions);

	List<ProcessType> getProcessTypesForUser(String userName);

	List<ActivityType> getActivityTypes(String processDefId);

	List<WfParticipant> getParticipantsFromProcess(String processDefId);

	Map<String, List<ActivityType>> getRoleActivityMap(String processDefId);

	String createProcess(ProcessBuilderDefinition pbd);

	CreateProcessResult createProcessWithResult(ProcessBuilderDefinition pbd);

	void startProcess(String processId);

	List<ProcessIndex> getProcessIndexes(String processDefId);

	void deleteProcesses(List<String> processIds);

	List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId);

	ProcessDocumentClass addDocClassToProcess(String processDefId, DocumentClass docClass);

	void deleteDocClassFromProcess(Long procDocClassId);

	void deleteDocClassFromAllProcesses(Long documentClassId);

	void abort(String processId);

	void abort( String processId, boolean group );

	void abortGroupInElastic( List<String> processIds );

	List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds);
}
