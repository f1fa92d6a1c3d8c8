package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.activity.ActivityService;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

import lombok.Getter;

/**
 * List of users to choose from: for an activity instance, the users it is assigned to (the users of
 * its performer).
 */
@Getter
public class UserList extends ListBox {

	private final transient ActivityService activityService;
	private final boolean withAssignments;
	private String subtype;

	public UserList(ActivityService activityService, boolean withAssignments) {
		this.activityService = activityService;
		this.withAssignments = withAssignments;
	}

	/**
	 * Binds the list to its variable and, for an activity instance, lists the users the activity is
	 * assigned to. A form of a definition (no instance ids) gets an empty list.
	 */
	public void setDefinition(String variableId, String processId, String activityId, DataField dataField, String subtype) {
		setVariableId(variableId);
		this.subtype = subtype;
		if (withAssignments && processId != null && activityId != null) {
			getValues().addAll(activityService.getAssignments(processId, activityId));
		}
	}

	/**
	 * The VALUES attribute only names the kind of list (USERLIST/ROLEUSERS), it lists no values.
	 */
	@Override
	public void readSpecificAttributes(ExtendedAttributes attributes) {
	}

	@com.fasterxml.jackson.annotation.JsonIgnore
	public ActivityService getActivityService() {
		return activityService;
	}
}
