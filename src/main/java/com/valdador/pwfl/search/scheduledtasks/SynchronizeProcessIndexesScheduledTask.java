/*
 * Scheduled task that pushes each selected workflow process's current context values through
 * CoreTools.SaveVariableValuesToDB. definition declares two optional parameters whose ids must
 * match the @Param names on execute. execute resolves the process ids, taken either directly or
 * from a process definition. It then handles each process in its own Shark transaction and finally
 * logs how many processes succeeded and how many failed.
 */
package com.valdador.pwfl.search.scheduledtasks;

import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.util.Arrays;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

@ScheduledTask
public class SynchronizeProcessIndexesScheduledTask {

	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder.id("synchronize-process-indexes-scheduled-task")
			.name("synchronize-process-indexes-name")
			.description("synchronize-process-indexes-description")
			.parameter()
			.id("processdefinitionid")
			.name("synchronize-process-indexes-process-definition-id-name")
			.description("synchronize-process-indexes-process-definition-id-description")
			.type(Types.STRING)
			.optional()
			.create()
			.parameter()
			.id("processids")
			.name("synchronize-process-indexes-process-ids-name")
			.description("synchronize-process-indexes-process-ids-description")
			.type(Types.STRING_ARRAY)
			.optional()
			.create();
	}

	public void execute(@Param("processdefinitionid") String processDefinitionId, @Param("processids") String[] processIds, Logger logger) {
		// With neither parameter set there is nothing to resolve, so the task only logs and
		// returns.
		if (StringUtils.isBlank(processDefinitionId) && Arrays.isNullOrEmpty(processIds)) {
			logger.info("No processes to synchronize provided. Aborting scheduled task");
			return;
		}

		List<String> processIdsToSynchronize = new ArrayList<>();
		// The counters are AtomicLong because the lambda below can capture only effectively final
		// variables but still has to increment them.
		AtomicLong success = new AtomicLong(0L);
		AtomicLong failed = new AtomicLong(0L);

		// Explicit process ids take precedence, so when both parameters are given
		// processDefinitionId is ignored.
		if (!Arrays.isNullOrEmpty(processIds)) {
			processIdsToSynchronize = List.of(processIds);
		} else if (StringUtils.isNotBlank(processDefinitionId)) {
			processIdsToSynchronize = FinderFactory.getProcessFinder().findProcessId(processDefinitionId, new ArrayList<>(), new String[0]);
		}

		logger.info(String.format("Starting synchronization of %d processes", processIdsToSynchronize.size()));
		for (String processId : processIdsToSynchronize) {
			// One transaction per process keeps a failure confined to that process. The catch
			// inside the lambda logs it and counts it, and the loop continues with the next id.
			TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkRunnable) sharkTransaction -> {
				try {
					WfProcess process = SharkUtils.getExecutionAdministration().getProcess(sharkTransaction, processId);
					org.enhydra.shark.xpdl.elements.Package packageByWfProcess = SharkFunctions.getPackageManager().getPackageByWfProcess(sharkTransaction, process);
					Map<String, Object> processContext = ServiceFactory.getProcessService().getProcessContext(processId);
					// The process, its package and its context map are loaded first because
					// SaveVariableValuesToDB takes all three together with the transaction.
					CoreTools.SaveVariableValuesToDB(sharkTransaction, packageByWfProcess, process, processContext);
					success.incrementAndGet();
				} catch (Exception e) {
					logger.warn(String.format("Error occurring while synchronizing process: %s indexes", processId), e);
					failed.incrementAndGet();
				}
			});
		}

		logger.info(String.format("Processes synchronization finished. Synchronized processes: %d. Failed: %d", success.get(), failed.get()));
	}
}
