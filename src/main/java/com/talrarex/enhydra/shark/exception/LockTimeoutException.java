/*
 * Exception that carries the id of the process it concerns next to its message, with a Lombok
 * getter for that id.
 */
package com.talrarex.enhydra.shark.exception;

import lombok.Getter;

import org.enhydra.shark.api.RootException;

public class LockTimeoutException extends RootException {
	@Getter
	private final String processId;

	public LockTimeoutException(String processId, String message) {
		super(message);
		this.processId = processId;
	}

}
