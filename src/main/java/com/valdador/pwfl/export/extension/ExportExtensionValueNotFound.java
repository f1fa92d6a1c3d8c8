/*
 * Unchecked error that wraps the cause when an ExportExtension lookup by name fails.
 */
package com.valdador.pwfl.export.extension;

public class ExportExtensionValueNotFound extends RuntimeException {

	public ExportExtensionValueNotFound(String message, Throwable e) {
		super(message, e);
	}

}
