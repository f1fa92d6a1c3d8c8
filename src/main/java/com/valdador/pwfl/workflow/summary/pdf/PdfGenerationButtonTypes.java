/*
 * Enumerates three button kinds distinguished during summary PDF generation.
 */
package com.valdador.pwfl.workflow.summary.pdf;

public enum PdfGenerationButtonTypes {
	ACTION_ACCEPT_BUTTON, HTTP_LINK, DT_BUTTON
}
