// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.instancepersistence;

/** Stored instance data could not be read or written. */
public class PersistenceException extends org.enhydra.shark.api.RootException {
	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
