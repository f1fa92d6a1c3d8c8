/*
 * Checked exception thrown when no registered class loader can load a class.
 */
package com.valdador.pwfl.reflection.exception;

public class NoClassLoaderFoundException extends Exception {

	public NoClassLoaderFoundException(String message) {
		super(message);
	}

}
