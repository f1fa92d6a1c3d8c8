package com.valdador.pwfl.workflow.assignment;

import lombok.Data;

/**
 * A participant (role) of a process definition: its id and name. Equal ids and names make equal
 * participants.
 */
@Data
public class WfParticipant {

	private final String id;
	private final String name;
}
