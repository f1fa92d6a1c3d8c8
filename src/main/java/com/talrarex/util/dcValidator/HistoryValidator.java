/*
 * Accepts a data chooser value when an earlier activity of the same process already accepted it
 * under the same criteria. doValidate runs inside a Shark transaction and walks the activities
 * returned by findPreviousActivities. It skips those whose definition cannot be read, those that
 * are routes or tools, those that do not reference this data chooser, and those whose form was not
 * checked. The first activity that survives these filters alone decides the result. Its context
 * must match the current criteria, and the row built from it must pass validateRow. On success
 * that row is cached through cacheRecords.
 */
package com.talrarex.util.dcValidator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.enhydra.shark.xpdl.elements.WorkflowProcessWrapper;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

public class HistoryValidator extends AbstractDCValidator {

	private static Logger logger = LoggerFactory.getLogger(HistoryValidator.class);

	private final ActivityFinder activityFinder;
	
	public HistoryValidator(DataChooserToValidate dctv) {
		super("HistoryValidator", dctv);
		
		activityFinder = SpringContext.getBean(ActivityFinder.class);
	}

	@Override
	protected boolean doValidate() throws Exception {

		SharkTransactionTemplate transaction = new SharkTransactionTemplate();
		// Any exception inside the callback is logged with the chooser name and turned into false
		// instead of propagating.
		return transaction.execute(new SharkTransactionCallback<Boolean>() {
			@Override
			public Boolean doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) {
				try {
					return doValidate(transaction);
				} catch (Exception e) {
					logger.error("HistoryValidator could not validate datachooser [{}] due to exception: {}",
							new Object[] {dataChooser.name, e.getMessage(), e}); 
					return false;
				}
			}
		});
	}
	
	private boolean doValidate(SharkTransaction transaction) {
		
		// Without both ids there is no history to look up, so validation fails at once.
		if (StringUtils.isBlank(dataChooser.getProcessId())
				|| StringUtils.isBlank(dataChooser.getActivityId())) {
			return false;
		}
		
		// Both caches live for one call only. They avoid reloading a definition or rescanning its
		// attributes when several previous activities share a definition id.
		Map<String, Boolean> dataChooserCheckCache = new HashMap<String, Boolean>();
		Map<String, org.enhydra.shark.xpdl.elements.Activity> activityDefinitionCache = new HashMap<String, org.enhydra.shark.xpdl.elements.Activity>();
		
		List<com.valdador.pwfl.workflow.activity.Activity> previousActivities =
				activityFinder.findPreviousActivities(dataChooser.getProcessId(), dataChooser.getActivityId());
		if (CollectionUtils.isEmpty(previousActivities)) {
			logger.info("No previous activity found for [{}]", dataChooser.getActivityId());
			return false;
		}
		
		for (com.valdador.pwfl.workflow.activity.Activity activity : previousActivities) {

			String processId = activity.getProcessId();
			String activityId = activity.getActivityId();
			
			// HashMap.computeIfAbsent does not store a null result, so a definition that failed to
			// load is requested again for the next activity with the same id.
			org.enhydra.shark.xpdl.elements.Activity activityDef = activityDefinitionCache
					.computeIfAbsent(activity.getActivityDefinitionId(), activityDefId ->
						getActivityDef(processId, activityDefId, transaction));
			
			if (activityDef == null) {
				logger.info("Skipping activity [{}] because could not read activity definition", activityId);
				continue;
			}
			
			if (isRoute(activityDef) || isTool(activityDef)) {
				logger.info("Skipping activity [{}] because it is a route or a tool", activityId);
				continue;
			}
			
			boolean wasDataChooserChecked = dataChooserCheckCache
					.computeIfAbsent(activityDef.getId(), activityDefId -> dataChooserWasChecked(activityDef));
			
			if (!wasDataChooserChecked) {
				logger.info("Skipping activity [{}] because data chooser was not checked", activityId);
				continue;
			}
			
			if (!wasFormChecked(processId, activityId)) {
				logger.info("Skipping activity [{}] because form was not checked", activityId);
				continue;
			}
			
			Map<String, Object> activityContext = SharkFunctions.getActivityContext(processId, activityId);
			// A missing context ends the whole search instead of moving on to the next activity.
			if (activityContext == null) {
				return false;
			}
			
			Map<String, String> rowToCompare = convertData(activityContext);
			boolean valid = validate(activityContext, rowToCompare);
			
			// No second candidate is ever examined: the first qualifying activity returns true or
			// false here.
			if (valid) {
				logger.info("Datachooser is valid according to activity [{}] data", activityId);
				cacheRecords(Lists.newArrayList(rowToCompare));
				return true;
				
			} else {
				logger.info("Datachooser is not valid according to activity [{}] data", activityId);
				return false;
			}
			
		}
		
		// Reached when the list is non-empty but every activity was skipped.
		return false;
	}
	
	// activity type 0 = route
	private boolean isRoute(org.enhydra.shark.xpdl.elements.Activity activityDef) {
		return activityDef.getActivityType() == 0;
	}
	
	// activity type 2 = tool
	private boolean isTool(org.enhydra.shark.xpdl.elements.Activity activityDef) {
		return activityDef.getActivityType() == 2;
	}
	
	private boolean validate(Map<String, Object> context, Map<String, String> rowToCompare) {
		// Short-circuits, so the row is compared only when the criteria match the earlier context.
		return validateFormCriteria(context) && validateRow(rowToCompare);
	}
	
	private boolean validateFormCriteria(Map<String, Object> context) {
		
		Map<String, String> criteria = dataChooser.getCriteria();
		
		// Blank keys are ignored. Every other key must exist in the earlier context with an equal
		// value after mappingValue, so an empty criteria map passes.
		for (String criteriaKey : criteria.keySet()) {

			if (StringUtils.isNotBlank(criteriaKey)) {
				
				if (!context.containsKey(criteriaKey)) {
					return false;
				}
				
				String oldCriteriaValue = mappingValue(context.get(criteriaKey));
				if (!criteria.get(criteriaKey).equals(oldCriteriaValue)) {
					return false;
				}
			}
		}
			
		return true;
	}
	
	private WfActivity getPreviousActivity(SharkTransaction transaction, WfActivity activity) throws Exception {
		String processId = activity.container(transaction).key(transaction);
		String activityId = activity.key(transaction);
		return getPreviousActivity(transaction, processId, activityId);
	}
	
	private WfActivity getPreviousActivity(SharkTransaction transaction, String processId, String activityId)
			throws Exception {
		
		return SharkFunctions.getPreviousActivity(transaction, processId, activityId);
	}
	
	private boolean wasFormChecked(String processId, String activityId) {
		
		ActivityStatus status = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
		// A null status and a null accept flag both count as not checked.
		return status != null && Boolean.TRUE.equals(status.getCheckFormAccept());
	}
	
	private Map<String, String> convertData(Map<String, Object> context) {
		
		Map<String, String> validationData = Maps.newHashMap();
		
		// The earlier context holds the chosen value under the chooser's name and each mapped
		// value under the mapping's mapped element. The row re-keys them by root mapping id and
		// mapping id, and absent entries become empty strings.
		String rootMapping = mappingValue(context.get(dataChooser.getName()));
		validationData.put(dataChooser.getRootMapping(), rootMapping);
		
		for (Mapping mapping : dataChooser.getMappings().values()) {

			String mappingValue = mappingValue(context.get(mapping.getMappedEl()));
			validationData.put(mapping.getMappingId(), mappingValue);
		}
		
		return validationData;
	}
	
	private String mappingValue(Object variableValue) {
		
		String value = string(variableValue);
		// For a variable-set chooser, rowNr picks one ";"-separated part: "a;b;c" with row "1"
		// gives "b". An out-of-range index returns the whole string. String.split drops trailing
		// empty parts, so "a;;" with row "1" also returns "a;;".
		if (dataChooser.isVariableSetDC()) {
			int row = Integer.parseInt(dataChooser.getRowNr());
			String[] values = value.split(";");
			
			if (values.length > row) {
				return values[row];
			}
		}
		
		return value;
	}
	
	private String string(Object value) {
		
		if (value == null) {
			return "";
		}
		
		return value.toString();
	}

	private boolean dataChooserWasChecked(org.enhydra.shark.xpdl.elements.Activity activity) {
		
		ExtendedAttribute datachooserAttr = findDatachooser(activity.getExtendedAttributes());
		
		if (datachooserAttr == null) {
			return false;
		}
		
		// Attributes with these names reference the chooser without counting as a check; any other
		// attribute name counts as one.
		switch (datachooserAttr.getName()) {
		case "VariableToProcess_VIEW":
		case "VariableToProcess_HIDDEN":
		case "VARIABLE_SET_VIEW":
			return false;
		}
		
		return true;
	}
	
	private ExtendedAttribute findDatachooser(org.enhydra.shark.xpdl.elements.ExtendedAttributes attributes) {
		
		// Attributes are scanned in order and the first match wins. A match is either an attribute
		// value equal to the chooser name or, for names containing VARIABLE_SET, a single line of
		// its multi-line value that equals it.
		for (int i = 0; i < attributes.size(); i++) {
			ExtendedAttribute attribute = (ExtendedAttribute) attributes.get(i);
			
			if (dataChooser.getName().equals(attribute.getVValue())) {
				return attribute;

			} else if (StringUtils.contains(attribute.getName(), "VARIABLE_SET")) {

				// Splits on CRLF or any single line terminator, including the Unicode line and
				// paragraph separators, next-line and form feed.
				String[] tableAttributes = attribute.getVValue().split("\r\n|[\n\r\u2028\u2029\u0085\f]");
				for (String tableAttribute : tableAttributes) {
					if (dataChooser.getName().equals(tableAttribute)) {
						return attribute;
					}
				}
			}
		}
		
		return null;
	}
	
	private org.enhydra.shark.xpdl.elements.Activity getActivityDef(String processId, String activityDefId, SharkTransaction transaction) {
		
		// Any failure while loading the process definition yields null, which the caller logs and
		// skips.
		try {
			WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessById(transaction, processId);
			WorkflowProcessWrapper workflowProcessWrapper = new WorkflowProcessWrapper(workflowProcess);
			return workflowProcessWrapper.getActivity(activityDefId);
		
		} catch(Exception e) {
			return null;
		}
	}
}
