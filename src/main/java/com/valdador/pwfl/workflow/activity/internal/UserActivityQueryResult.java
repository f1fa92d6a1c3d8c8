/*
 * Carries one row of a user-activity query in thirteen private fields, each exposed read-only
 * through a Lombok-generated getter.
 */
package com.valdador.pwfl.workflow.activity.internal;

import java.math.BigInteger;

import lombok.Getter;

/**
 * Wykorzystywana jako rekord wynikowy dla zapytań o zadania użytkownika.
 */
public class UserActivityQueryResult {
	
	@Getter
	private String processId;
	@Getter
	private String processName;
	@Getter
	private String processDescription;
	@Getter
	private String processDefinitionId;
	@Getter
	private String activityId;
	@Getter
	private String activityDefinitionId;
	@Getter
	private String activityName;
	@Getter
	private BigInteger activityDate;
	@Getter
	private String activityState;
	@Getter
	private Long deadline;
	@Getter
	private String assignees;
	@Getter
	private String delegates;
	/**
	 * Because this boolean field already starts with is, Lombok names its getter isNew() rather
	 * than isIsNew().
	 */
	@Getter
	private boolean isNew;
	

}
