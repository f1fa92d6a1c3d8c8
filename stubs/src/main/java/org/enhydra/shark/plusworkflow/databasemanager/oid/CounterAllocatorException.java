// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.plusworkflow.databasemanager.oid;

public class CounterAllocatorException extends org.enhydra.shark.api.RootException {
	public CounterAllocatorException() {
	}

	public CounterAllocatorException(String message) {
		super(message);
	}

	public CounterAllocatorException(String message, Throwable cause) {
		super(message, cause);
	}

	public CounterAllocatorException(Throwable cause) {
		super(cause);
	}
}
