package com.valdador.pwfl.workflow.form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.action.declaration.ActionDeclaration;
import com.valdador.pwfl.workflow.form.action.declaration.ActionReader;
import com.valdador.pwfl.workflow.form.action.json.ActionSerializer;
import com.valdador.pwfl.workflow.form.action.json.JacksonToGsonSerializer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.enhydra.shark.Shark;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the form of an activity, as the browser draws it in a UI fragment (the task form or its
 * history), into one JSON text: the form definition (as GET /form gives it), the current values of
 * its variables, the activity's active actions that work in that fragment, and the keys the page
 * sends back (process right key, view and acceptance source). Runs inside a Shark transaction.
 */
@Service
public class FormBuilderService {

	private final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private FormService formService;

	@Autowired
	private ActivityService activityService;

	@Autowired
	private ActionReader actionReader;

	@Autowired
	private ActionSerializer actionSerializer;

	@Autowired
	private WorkflowComponentRegistry componentRegistry;

	@Autowired
	private SharkTransactionManager sharkTransactionManager;

	/**
	 * The user name and session id are not written into the page (the session id is the session's
	 * secret; the user is known from the session).
	 */
	@SneakyThrows
	public String build(String processId, String activityId, String userName, String sessionId,
						ActionUIFragment fragment, String processRightKey, Long viewId, String acceptanceSource) {
		Form form = formService.getForm(processId, activityId);
		Map<String, Object> context = activityService.getActivityContext(processId, activityId);
		String[][] activityExtAttrs = Shark.getInstance().getAdminInterface().getAdminMisc()
				.getActivitiesExtendedAttributeNameValuePairs(sharkTransactionManager.getSharkTransaction(), processId, activityId);
		// Inactive actions are left out, as EventHandlersSerializer leaves out inactive event actions;
		// an unregistered action is kept so that ActionSerializer reports it.
		List<ActionDeclaration> actions = actionReader.readFromExtendedAttributes(activityExtAttrs).stream()
				.filter(action -> !action.isInactive())
				.filter(action -> worksIn(componentRegistry.getAction(action.getId()), fragment))
				.collect(Collectors.toList());

		Gson gson = new GsonBuilder()
				.registerTypeAdapter(ActionDeclaration.class, actionSerializer)
				.registerTypeHierarchyAdapter(JsonNode.class, JacksonToGsonSerializer.INSTANCE)
				.serializeNulls()
				.create();
		JsonObject json = new JsonObject();
		json.addProperty("processId", processId);
		json.addProperty("activityId", activityId);
		json.addProperty("fragment", fragment.name());
		json.addProperty("processRightKey", processRightKey);
		json.addProperty("viewId", viewId);
		json.addProperty("acceptanceSource", acceptanceSource);
		json.add("form", gson.toJsonTree(mapper.valueToTree(form), JsonNode.class));
		json.add("values", gson.toJsonTree(mapper.valueToTree(formValues(form, context)), JsonNode.class));
		json.add("actions", gson.toJsonTree(actions));
		return gson.toJson(json);
	}

	private boolean worksIn(ActionDefinition definition, ActionUIFragment fragment) {
		return definition == null || Arrays.asList(definition.getFragments()).contains(fragment);
	}

	/**
	 * Values of the variables the form shows (its fields and the columns of its grids), in form order.
	 */
	private Map<String, Object> formValues(Form form, Map<String, Object> context) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (FormElement element : form.getElements()) {
			List<FormField> fields = element.getField() != null ? List.of(element.getField()) : element.getGrid().getFields();
			for (FormField field : fields) {
				values.put(field.getVariableId(), context != null ? context.get(field.getVariableId()) : null);
			}
		}
		return values;
	}
}
