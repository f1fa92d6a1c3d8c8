package com.valdador.pwfl.workflow.process.exception;

import com.valdador.pwfl.workflow.process.IndexType;

/**
 * A process index of this type cannot be read.
 */
public class IndexTypeNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IndexTypeNotSupportedException(IndexType type) {
		super("Index type [" + type + "] is not supported");
	}
}
