/*
 * Checked exception for summary PDF generation failures, carrying only a message.
 */
package com.valdador.pwfl.workflow.summary.pdf;

public class PdfGenerationException extends Exception {

	public PdfGenerationException(String message) {
		super(message);
	}

}
