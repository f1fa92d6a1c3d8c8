package com.talrarex.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ActivitySet;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * A process definition whose activities are looked up in the process and in its activity sets
 * (the activities of block activities).
 */
public class WorkflowProcessWrapper {

	private final WorkflowProcess workflowProcess;

	public WorkflowProcessWrapper(WorkflowProcess workflowProcess) {
		this.workflowProcess = workflowProcess;
	}

	/**
	 * The activity definition of that id, or null when neither the process nor any of its activity
	 * sets has it.
	 */
	public Activity getActivity(String activityDefId) {
		Activity activity = workflowProcess.getActivities().getActivity(activityDefId);
		if (activity != null) {
			return activity;
		}
		for (ActivitySet activitySet : workflowProcess.getActivitySets().toElements()) {
			activity = activitySet.getActivities().getActivity(activityDefId);
			if (activity != null) {
				return activity;
			}
		}
		return null;
	}
}
