/*
 * Runs the variable setters declared for an activity when it is accepted. It reads the activity
 * and process extended attributes through the Shark admin interface, and the reader turns them
 * into setter declarations. The variables are built from the process context map and wrapped in an
 * ActivityContextMap. Each setter runs in order inside an acceptance context, and the values
 * marked for synchronization are then copied back into the caller's map, which is changed in place
 * and returned.
 */
package com.valdador.pwfl.workflow.form.internal;

import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.AcceptanceService;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterEvaluator;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterReader;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs the variable setters (VARIABLES_SETTERS of the activity and process) declared for the action
 * the activity is accepted with, and puts the values they set into the process context map.
 */
@Slf4j
@Service
public class AcceptanceServiceImpl implements AcceptanceService {

	@Autowired
	private VariableSetterReader variableSetterReader;
	@Autowired
	private VariableSetterEvaluator variableSetterEvaluator;
	@Autowired
	private VariableFactory variableFactory;

	@Override
	@SneakyThrows
	public Map<String, Object> setVariables(SharkTransaction transaction, String processId, String activityId, String userName,
			Map<String, Object> processContextMap, String buttonDefinition) {
		// With @SneakyThrows, checked exceptions from the Shark calls or the setters propagate
		// without being declared.
		AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		String[][] activityExtAttrs = adminMisc.getActivitiesExtendedAttributeNameValuePairs(transaction, processId, activityId);
		String[][] processExtAttrs = adminMisc.getProcessExtendedAttributeNameValuePairs(transaction, processId);
		List<VariableSetterDeclaration> setters = variableSetterReader.readFromExtendedAttributes(activityExtAttrs, processExtAttrs);
		// With no setters, no variables are built and no context is opened, and the same map
		// instance is returned unchanged.
		if (setters.isEmpty()) {
			return processContextMap;
		}
		String actionName = readActionName(buttonDefinition);
		log.info("Running {} variable setter(s) of activity [{}] for action [{}] accepted by [{}]", setters.size(), activityId, actionName, userName);
		Map<String, Variable> variables = variableFactory.createVariables(processId, activityId, processContextMap, true);
		ActivityContextMap contextMap = new ActivityContextMap(processId, activityId, variables);
		// The acceptance normally runs in an active context already; one is opened only when it does not.
		boolean ownContext = !AcceptanceContext.isActive();
		if (ownContext) {
			// The finally block below deactivates only a context opened here, so an outer context
			// stays active. If a setter throws, the putAll below is skipped and the caller's map
			// keeps its earlier values.
			AcceptanceContext.activate(processId, activityId, actionName);
		}
		try {
			for (VariableSetterDeclaration setter : setters) {
				variableSetterEvaluator.call(setter, contextMap);
			}
		} finally {
			if (ownContext) {
				AcceptanceContext.deactivate();
			}
		}
		// Synchronized values overwrite any existing entries with the same keys.
		processContextMap.putAll(contextMap.getValuesToSynchronize());
		return processContextMap;
	}

	/**
	 * The action (button) name: the value of the first line "name=..." of the button definition.
	 */
	static String readActionName(String buttonDefinition) {
		// A null definition gives a null action name, which is then logged and passed to
		// AcceptanceContext.activate.
		if (buttonDefinition == null) {
			return null;
		}
		// In the alternation, \r\n comes first, so a CRLF counts as one break, and limit 2 keeps
		// only the first line. For example, "name=Accept\nicon=ok" gives "name=Accept".
		String firstLine = buttonDefinition.split("\r\n|[\n\r\u2028\u2029\u0085\f]", 2)[0];
		// Limit 2 keeps any later '=' in the value, so "name=a=b" gives "a=b". The key is not
		// compared, so any first line of the form "x=y" yields y, and a first line without '='
		// yields null.
		String[] split = firstLine.split("=", 2);
		return split.length == 2 ? split[1].trim() : null;
	}
}
