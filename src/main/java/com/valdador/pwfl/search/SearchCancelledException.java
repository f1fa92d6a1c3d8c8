package com.valdador.pwfl.search;

/**
 * Thrown when a running search was cancelled (by its handler or by the query timeout).
 */
public class SearchCancelledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SearchCancelledException(String message) {
		super(message);
	}

	public SearchCancelledException(String message, Throwable cause) {
		super(message, cause);
	}
}
