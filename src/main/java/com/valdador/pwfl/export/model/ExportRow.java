/*
 * A single cell value of an export column.
 */
package com.valdador.pwfl.export.model;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Builder
@Getter
public class ExportRow {
	private String value;
	
	/**
	 * StringUtils.defaultString turns null into an empty string, so getValue() never returns null.
	 */
	private ExportRow(String value) {
		this.value = StringUtils.defaultString(value);
	}
	
}
