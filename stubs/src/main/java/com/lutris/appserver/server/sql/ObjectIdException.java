// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

public class ObjectIdException extends Exception {
	public ObjectIdException() {
	}

	public ObjectIdException(String message) {
		super(message);
	}

	public ObjectIdException(String message, Throwable cause) {
		super(message, cause);
	}

	public ObjectIdException(Throwable cause) {
		super(cause);
	}
}
