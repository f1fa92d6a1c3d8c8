// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.plusworkflow.databasemanager.oid;

public class ObjectIdAllocatorException extends org.enhydra.shark.api.RootException {
	public ObjectIdAllocatorException() {
	}

	public ObjectIdAllocatorException(String message) {
		super(message);
	}

	public ObjectIdAllocatorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ObjectIdAllocatorException(Throwable cause) {
		super(cause);
	}
}
