package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.activity.ActivityService;

/**
 * List of the users of the role that performs the activity, i.e. the users an activity instance is
 * assigned to.
 */
public class RoleUsers extends UserList {

	public RoleUsers(ActivityService activityService) {
		super(activityService, true);
	}
}
