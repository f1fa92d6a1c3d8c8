/*
 * Bean of one activity's identifiers, state, timestamps, performer and texts, with accessors
 * generated by Lombok.
 */
package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.workflow.activity.ActivityState;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ActivityMeta {
	
	Long objectId;
	Long process;
	String processId;
	String activityId;
	String activityDefinitionId;
	ActivityState activityState;
	String resourceId;
	Long activatedTime;
	Long lastStateTime;
	int objectVersion;
	String performer;
	String name;
	String description;
	
	/**
	 * Lombok generates no setter of this name and count beside this one, so the state is set only
	 * from raw text, converted by ActivityState.getState.
	 */
	public void setActivityState(String rawState) {
		activityState = ActivityState.getState(rawState);
	}

}
