// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

public class DatabaseManagerException extends Exception {
	public DatabaseManagerException() {
	}

	public DatabaseManagerException(String message) {
		super(message);
	}

	public DatabaseManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseManagerException(Throwable cause) {
		super(cause);
	}
}
