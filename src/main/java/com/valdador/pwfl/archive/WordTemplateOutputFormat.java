/*
 * Lists the output formats for Word templates: PDF and DOCX.
 */
package com.valdador.pwfl.archive;

public enum WordTemplateOutputFormat {
	PDF,
	DOCX;
}
