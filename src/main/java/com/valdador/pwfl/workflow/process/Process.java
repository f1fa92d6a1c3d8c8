/*
 * Exposes a process instance through getters only: database and process ids, version, definition,
 * name and description in two forms each, state, four timestamps, two requester ids and the
 * activities it holds.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.activity.ActivityEntity;

import java.util.Date;
import java.util.Set;

/**
 * A process instance as the workflow engine keeps it.
 */
public interface Process {

	Long getObjectId();

	Long getObjectVersion();

	String getProcessId();

	ProcessDefinition getProcessDefinition();

	String getName();

	String getRawName();

	String getDescription();

	String getRawDescription();

	ProcessState getState();

	Date getCreatedTime();

	Date getStartedTime();

	Date getLastStateTime();

	Date getLimitTime();

	String getResourceRequesterId();

	String getActivityRequesterProcessId();

	Set<ActivityEntity> getActivities();
}
