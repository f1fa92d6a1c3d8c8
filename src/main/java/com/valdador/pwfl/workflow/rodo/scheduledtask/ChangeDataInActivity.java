/*
 * Defines a scheduled task that rewrites one workflow variable inside a single activity.
 * definition registers the task and its parameters. execute receives those parameter values and
 * looks up the activity's metadata. It then checks the process definition in the XPDL package to
 * decide whether the variable is an array, and hands the change to the scalar or the array update
 * service. The lookup, the type check and the update all share one Hibernate transaction.
 */
package com.valdador.pwfl.workflow.rodo.scheduledtask;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.workflow.rodo.meta.ActivityDataUpdateMeta;
import com.valdador.pwfl.workflow.rodo.service.ArrayDataUpdateService;
import com.valdador.pwfl.workflow.rodo.service.DataUpdateService;
import com.valdador.pwfl.workflow.rodo.service.WorkflowMetaFinder;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@ScheduledTask
public class ChangeDataInActivity {

	@Autowired
	private DataUpdateService dataUpdateService;
	@Autowired
	private WorkflowMetaFinder workflowMetaFinder;
	@Autowired
	private VariableTypeResolver variableTypeResolver;
	@Autowired
	private ArrayDataUpdateService arrayDataUpdateService;

	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder
				.id("change-data-in-activity-task-id")
				.name("change-data-in-activity-task-name")
				.description("change-data-in-activity-task-description")
				.parameter()
				.id("activityid")
				.name("change-data-in-activity-task-activityid-name")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("variableid")
				.name("change-data-in-activity-task-variable-id-name")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("valuetofind")
				.name("change-data-in-activity-task-valuetofind-name")
				.description("change-data-in-activity-task-valuetofind-description")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("valuetoreplace")
				.name("change-data-in-activity-task-valuetoreplace-name")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("rownumber")
				.name("change-data-in-activity-task-rownumber-name")
				.description("change-data-in-activity-task-rownumber-desc")
				.type(Types.INTEGER)
				.optional()
				.create();
	}
	
	public void execute(@Param("activityid") final String activityId, @Param("variableid") final String variableId, 
			@Param("valuetofind") final String valueToFindParam,
			@Param("valuetoreplace") final String valueToReplaceParam,
			@Param("rownumber") final Integer rowNumber, final Logger log) {
		
		// Omitted optional parameters arrive as null. The row number becomes an empty Optional and
		// a missing find or replace string becomes "", so the update services never receive null
		// for these.
		final Optional<Integer> optionalRowNumber = Optional.ofNullable(rowNumber);
		final String valueToFind = StringUtils.defaultString(valueToFindParam);
		final String valueToReplace = StringUtils.defaultString(valueToReplaceParam);
		
		// A runtime exception thrown from the callback makes TransactionTemplate roll back the
		// whole transaction and rethrow. This includes exceptions from the metadata and package
		// lookups.
		final PlatformTransactionManager transactionManager = TransactionManagerFactory.getHibernateTransactionManager();
		final TransactionTemplate transExecuter = new TransactionTemplate(transactionManager);
		
		transExecuter.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				final ActivityDataUpdateMeta activityMeta = workflowMetaFinder.findActivityMeta(activityId);
				// The array check needs the package id, version and process definition id taken
				// from the activity metadata, so the metadata lookup has to come first.
				final boolean isArrayVariable = isArrayVariable(activityMeta.getPackageId(), 
						activityMeta.getPackageVersion(), 
						activityMeta.getProcessDefId(), variableId);
					
				// Only the array path receives the row number; for a scalar variable a supplied
				// rownumber is ignored.
				if(!isArrayVariable) {
					dataUpdateService.updateDataInActivity(activityMeta, variableId, valueToFind, valueToReplace);
				} else {
					log.info(variableId + " is an array");
					arrayDataUpdateService.updateDataInActivity(activityMeta, variableId, valueToFind, valueToReplace, optionalRowNumber);
				}
			 } 
			});
	}
		
	@SneakyThrows
	private Boolean isArrayVariable(String packageId, String packageVersion, String processDefId, String variableId) {
	    org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion);
	    WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
	    return variableTypeResolver.isArrayType(workflowProcess.getDataField(variableId));
	}
}
