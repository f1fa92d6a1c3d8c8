package com.valdador.pwfl.workflow.assignment.internal;

import com.valdador.pwfl.workflow.assignment.TransferType;
import com.valdador.pwfl.workflow.assignment.UserAssignmentDto;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Obiekt, który przechowuje informacje o aktualnej procedurze przekazania zadań. Obiekt ten jest przekazywany do
 * wszystkich tzw. assigners, czyli implementacji zadań, które zmieniają stan pluginn w trakcie procedury przekazywania
 * zadań między użytkownikami
 */
@Getter
@Setter
public class AssignmentTransferProperties {
	/**
	 * Obecny (wcześniej odpowiedzialny) użytkownik
	 */
	private String oldUser;
	/**
	 * Nowi użytkownicy (do kolejki i do aktywności interaktywnych jest ich więcej)
	 */
	private Map<String, TransferType> newUsers;
	/**
	 * Assignment przekazywany / a
	 */
	private UserAssignmentDto assignment;
	/**
	 * Czy pomijać assignery substitutions
	 */
	private boolean skipSubstitutions = false;
	/**
	 * Czy pomijać assignery notifications
	 */
	private boolean skipNotifications = false;

	AssignmentTransferProperties(String oldUser, Map<String, TransferType> newUsers, UserAssignmentDto assignment) {
		this.oldUser = oldUser;
		this.newUsers = newUsers;
		this.assignment = assignment;
	}

	@ConstructorProperties({"oldUser", "newUsers", "assignment", "skipSubstitutions", "skipNotifications"})
	public AssignmentTransferProperties(String oldUser, Map<String, TransferType> newUsers,
			UserAssignmentDto assignment, boolean skipSubstitutions, boolean skipNotifications) {
		this.oldUser = oldUser;
		this.newUsers = newUsers;
		this.assignment = assignment;
		this.skipSubstitutions = skipSubstitutions;
		this.skipNotifications = skipNotifications;
	}
}
