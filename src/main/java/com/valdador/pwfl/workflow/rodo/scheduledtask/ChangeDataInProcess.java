/*
 * Defines a scheduled task that rewrites one workflow variable in a process instance and in every
 * activity belonging to it. execute first settles which process to touch, from its id or from a
 * process name that must match exactly one process. In one Hibernate transaction it then loads the
 * process metadata and decides from the XPDL definition whether the variable is an array. It
 * updates the process, then each of its activities, through the scalar or array update service.
 * Two atomic holders carry the resolved id and the array flag out of the transaction, so that
 * after it completes an array update with a row number can be followed by updateValueInPmidx.
 */
package com.valdador.pwfl.workflow.rodo.scheduledtask;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.workflow.rodo.meta.ProcessDataUpdateMeta;
import com.valdador.pwfl.workflow.rodo.service.ArrayDataUpdateService;
import com.valdador.pwfl.workflow.rodo.service.DataUpdateService;
import com.valdador.pwfl.workflow.rodo.service.WorkflowMetaFinder;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

@ScheduledTask
public class ChangeDataInProcess {

	@Autowired
	private DataUpdateService dataUpdateService;
	@Autowired
	private WorkflowMetaFinder workflowMetaFinder;
	@Autowired
	private VariableTypeResolver variableTypeResolver;
	@Autowired
	private ArrayDataUpdateService arrayDataUpdateService;

	/**
	 * Both processname and processid are optional here because execute only requires one of them.
	 * valuetoreplace is declared required, though execute still maps a null value to "".
	 */
	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder
				.id("change-data-in-process-task-id")
				.name("change-data-in-process-task-name")
				.description("change-data-in-process-task-description")
				.parameter()
				.id("processname")
				.name("change-data-in-process-task-processname-name")
				.description("change-data-in-process-task-processname-description")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("processid")
				.name("change-data-in-process-task-processid-name")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("variableid")
				.name("change-data-in-process-task-variable-id-name")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("valuetofind")
				.name("change-data-in-process-task-valuetofind-name")
				.description("change-data-in-process-task-valuetofind-description")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("valuetoreplace")
				.name("change-data-in-process-task-valuetoreplace-name")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("rownumber")
				.name("change-data-in-process-task-rownumber-name")
				.description("change-data-in-process-task-rownumber-desc")
				.type(Types.INTEGER)
				.optional()
				.create();
	}
	
	public void execute(@Param("processid") final String processId, @Param("processname") final String processName,
			@Param("variableid") final String variableId, @Param("valuetofind") final String valueToFindParam,
			@Param("valuetoreplace") final String valueToReplaceParam,
			@Param("rownumber") final Integer rowNumber, final Logger log) {
		// Any exception, including a failed assertion, is logged with its stack trace and then
		// rethrown, so the failure still reaches the caller of execute.
		try {
			final  Optional<Integer> optionalRowNumber = Optional.ofNullable(rowNumber);
			final  String valueToFind = StringUtils.defaultString(valueToFindParam);
			final  String valueToReplace = StringUtils.defaultString(valueToReplaceParam);

			final boolean emptyProcessId = StringUtils.isEmpty(processId);
			final boolean emptyProcessName = StringUtils.isEmpty(processName);

			// Rejects the call before any transaction starts when both identifiers are null or
			// empty. Spring's Assert throws IllegalArgumentException here.
			Assert.isTrue(!emptyProcessId || !emptyProcessName, "Process id or process name has to be specified");

			// Locals assigned inside the anonymous callback must be effectively final, so these
			// holders pass the resolved id and the array flag back to the code after the
			// transaction. The flag stays false if the callback fails before setting it.
			final AtomicReference<String> resolvedProcessIdReference = new AtomicReference<>();
			final AtomicBoolean isArrayVariableReference = new AtomicBoolean();

			final PlatformTransactionManager transactionManager = TransactionManagerFactory.getHibernateTransactionManager();
			final TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
					// A null id becomes "". A given name takes precedence over any id: a name
					// finding ["p1"] yields "p1", while [] or ["p1", "p2"] fail the assertions
					// below and roll back the transaction.
					String localProcessId = StringUtils.defaultIfEmpty(processId, "");
					if (!emptyProcessName) {
						List<String> processIdList = workflowMetaFinder.findProcessId(processName);
						Assert.notEmpty(processIdList, "Not found any process with name " + processName);
						Assert.isTrue(processIdList.size() == 1, "Found more than one process with name " + processName);
						localProcessId = processIdList.get(0);
					}
					resolvedProcessIdReference.set(localProcessId);
					final Optional<ProcessDataUpdateMeta> optionalProcess = workflowMetaFinder.findProcessMeta(localProcessId);
					if (!optionalProcess.isPresent()) {
						throw new IllegalArgumentException("Not found process with id " + localProcessId);
					}
					final ProcessDataUpdateMeta processMeta = optionalProcess.get();
					log.info("Updating data in process " + processMeta.getProcessId());
					final boolean isArrayVariable = isArrayVariable(processMeta.getPackageId(),
							processMeta.getPackageVersion(),
							processMeta.getProcessDefId(), variableId);
					isArrayVariableReference.set(isArrayVariable);
					// The process data is updated before its activities. All of these updates
					// share one transaction, so a failure in any activity also rolls back the
					// process update.
					if (!isArrayVariable) {
						dataUpdateService.updateDataInProcess(processMeta, variableId, valueToFind, valueToReplace);
						workflowMetaFinder.findAllActivityMeta(localProcessId).forEach(meta -> {
							log.info("Updating values in activity " + meta.getActivityId());
							dataUpdateService.updateDataInActivity(meta, variableId, valueToFind, valueToReplace);
						});
					} else {
						log.info(variableId + " is an array");
						// The same optional row number is applied to the process and to every one
						// of its activities.
						arrayDataUpdateService.updateDataInProcess(processMeta, variableId, valueToFind, valueToReplace,
								optionalRowNumber);
						workflowMetaFinder.findAllActivityMeta(localProcessId).forEach(meta -> {
							log.info("Updating values in activity " + meta.getActivityId());
							arrayDataUpdateService.updateDataInActivity(meta, variableId, valueToFind, valueToReplace,
									optionalRowNumber);
						});
					}
				}
			});
			// Reached only when the transaction callback returned normally. This call runs outside
			// the template's transaction and only for an array variable with an explicit row
			// number.
			if (isArrayVariableReference.get() && optionalRowNumber.isPresent()) {
				arrayDataUpdateService.updateValueInPmidx(resolvedProcessIdReference.get());
			}
		} catch (final Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}
		
	@SneakyThrows
	private Boolean isArrayVariable(String packageId, String packageVersion, String processDefId, String variableId) {
	    org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion);
	    WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
	    return variableTypeResolver.isArrayType(workflowProcess.getDataField(variableId));
	}
}
