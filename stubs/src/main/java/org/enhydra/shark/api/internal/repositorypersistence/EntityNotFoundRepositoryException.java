// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.repositorypersistence;

public class EntityNotFoundRepositoryException extends org.enhydra.shark.api.internal.repositorypersistence.RepositoryException {
	public EntityNotFoundRepositoryException() {
	}

	public EntityNotFoundRepositoryException(String message) {
		super(message);
	}

	public EntityNotFoundRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public EntityNotFoundRepositoryException(Throwable cause) {
		super(cause);
	}
}
