/*
 * Fixed set of permission kinds, each tied to a dotted path string that Lombok exposes through
 * getPath. Most paths start with "System" and nest further segments after dots.
 */
package com.valdador.pwfl.administration.permissions;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum PermissionType {
	SYSTEM("System"), 
	SYSTEM_ADMIN("System.Admin"), 
	ARCHIVE("System.Archive"),
	DOC_CLASSES("System.Archive.DocClasses"), 
	LINKS("System.Archive.Links"),
	WORKFLOW("System.Workflow"), 
	PROCESSES_CREATE("System.Workflow.Processes.create"),
	PROCESSES_VIEW("System.Workflow.Processes.view"), 
	STATS("System.Workflow.Processes.stats"), 
	HISTORY("System.Workflow.Processes.history"),
	CALENDAR("System.Workflow.Calendar"),
	REPORTS("System.Reports"),
	USER_ACCOUNT("System.UserAccount"),
	PLUGINS("system.plugins"),
	VIEWS("System.Views"),
	HIDE_SYSTEM_DASHBOARD("hidesystemdashboard");
	
	/**
	 * Set once through the Lombok-generated constructor and read only through the getter.
	 */
	private final String path;
}
