/*
 * Creates a Shark process from a ProcessBuilderDefinition inside one Shark transaction and returns
 * a ProcessEntity that describes it. build first validates the definition and creates the process
 * as the creator user. It then registers rollback cleanup, writes the supplied variables into the
 * process context and optionally starts the process. Last, it saves variable values to the
 * database and creates locale entries. All steps share the same transaction, and a failure
 * anywhere is logged and rethrown unchanged.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronizationAdapter;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.process.internal.exception.VariableNotExistsException;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.AlreadyRunning;
import org.enhydra.shark.api.client.wfmodel.CannotStart;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("processBuilder")
public class ProcessBuilderImpl implements com.valdador.pwfl.workflow.process.ProcessBuilder {

	@Autowired
	private SharkTransactionManager sharkTxManager;
	
	@Autowired
	ProcessService procesService;
	
	@Autowired
	VariableFactory variableFactory;

	private static Logger log = Logger.getLogger(ProcessBuilderImpl.class);

	private WfProcess create(SharkTransaction st, ProcessBuilderDefinition pbd) throws BaseException, NotConnected, NotEnabled {
		// The connection is opened for the definition's creator, and the process comes from the
		// given package and process definition ids.
		SharkConnection sc = SharkUtils.createSharkConnection(pbd.getCreator());
		return sc.createProcess(st, pbd.getPackageId(), pbd.getProcessDefId());
	}

	private void setCustomVariables(SharkTransaction st, ProcessBuilderDefinition pbd, WfProcess wfProcess)
			throws BaseException, InvalidData, UpdateNotAllowed {
		// Null or empty variables leave the context untouched and skip the package lookup.
		if (pbd.getVariables() != null && !pbd.getVariables().isEmpty()) {

			Map<String, Object> processContextMap = wfProcess.process_context(st);

			Map<String, Object> variables = pbd.getVariables();

			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(pbd.getPackageId());

			// Variables are typed from the declarations in the package and process definition,
			// which is how each supplied id is checked against the definition.
			Map<String, Variable> workflowVariables = variableFactory.createVariables(pack, pbd.getProcessDefId(), null, variables,
					false);

			for (String variableId : variables.keySet()) {
				Variable variable = workflowVariables.get(variableId);
				// An unknown id aborts before set_process_context, so none of the supplied values
				// are written. Example: a and b are supplied but only a is declared, so the
				// exception names b and the context stays as created.
				if (variable == null) {
					throw new VariableNotExistsException(variableId);
				}
				// The basic-type value goes into the full context map read above, and the whole
				// map is written back below.
				processContextMap.put(variableId, workflowVariables.get(variableId).getValueAsBasicType());
			}

			wfProcess.set_process_context(st, processContextMap);
		}
	}

	private void start(SharkTransaction st, WfProcess wfProcess) throws BaseException, CannotStart, AlreadyRunning {
		wfProcess.start(st);
	}

	private void saveVariables(SharkTransaction st, WfProcess wfProcess) throws Exception {
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(st, wfProcess);
		// Runs after the optional start, so the values saved are those present once any start has
		// happened.
		CoreTools.SaveVariableValuesToDB(st, pack, wfProcess, null);
	}

	private ProcessEntity createTranslations(SharkTransaction st, ProcessBuilderDefinition pbd, WfProcess wfProcess)
			throws BaseException {

		ProcessEntity p = new ProcessEntity();
		p.setProcessId(wfProcess.key(st));
		p.setRawName(wfProcess.name(st));
		p.setDescription(wfProcess.description(st));
		// State is read after the optional start, so an autostarted process reports its state
		// after starting.
		p.setState(ProcessState.getState(wfProcess.state(st)));

		ProcessLocale.createProcessLocaleWithSubFlow(st, p.getProcessId(), p.getRawName(), pbd.getProcessDefId());

		return p;

	}

	@SharkTransactional
	@Override
	public ProcessEntity build(ProcessBuilderDefinition pbd) throws Exception {

		try {

			SharkTransaction st = sharkTxManager.getSharkTransaction();

			validate(pbd);

			final WfProcess wfProcess = create(st, pbd);

			// Registered right after creation, so any later failure that rolls the transaction
			// back also triggers the index cleanup.
			setActionWhenRollback(st, wfProcess);

			// Variables are set before start so the process begins with them.
			setCustomVariables(st, pbd, wfProcess);

			if (pbd.isAutoStart()) {
				start(st, wfProcess);
			}

			saveVariables(st, wfProcess);

			return createTranslations(st, pbd, wfProcess);

		} catch (Exception e) {
			// Logged and rethrown unchanged, so callers and the transaction handling see the
			// original exception.
			log.error(e, e);
			throw e;
		}
	}

	// Removes the process's index table data if the transaction is rolled back
	private void setActionWhenRollback(final SharkTransaction st, final WfProcess wfProcess) throws BaseException {

		// The ids and the index table name are resolved now, while the transaction is usable; the
		// callback uses only these captured strings.
		String processId = wfProcess.key(st);
		String procDefId = SharkFunctions.getProcessDefId(st, processId);
		final String pmIdxTable = CoreTools.GetProcessTypesTable(procDefId);

		// The cast requires the transaction manager to supply an ExtendedSharkTransaction; any
		// other type throws ClassCastException here.
		ExtendedSharkTransaction est = (ExtendedSharkTransaction) st;
		est.addTransactionSynchronization(new SharkTransactionSynchronizationAdapter() {
			@Override
			public void afterRollback() {
				CoreTools.rollbackPmIdxData(processId, pmIdxTable);
			}
		});

	}

	private void validate(ProcessBuilderDefinition pbd) {

		// Only the definition object and its process definition id are checked; the package id and
		// the creator are passed to Shark as given.
		if (pbd == null) {
			throw new IllegalArgumentException("Nie podano definicji procesu");
		}

		if (StringUtils.isBlank(pbd.getProcessDefId())) {
			throw new IllegalArgumentException("Nie podano id definicji procesu");
		}
	}

}
