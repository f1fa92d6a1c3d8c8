package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.Process;

import java.util.Date;

/**
 * An activity (task) of a process instance as the workflow engine keeps it.
 */
public interface Activity {

	Long getObjectId();

	Long getObjectVersion();

	String getActivityId();

	String getActivityDefinitionId();

	String getProcessId();

	Process getProcess();

	String getName();

	String getRawName();

	String getRawDescription();

	ActivityState getState();

	boolean isOpen();

	String getResourceId();

	String getPerformer();

	Date getCreatedTime();

	Date getActivatedTime();

	Date getStartedTime();

	Date getLastStateTime();
}
