package com.talrarex.util.PlusReportGenerator;

import java.awt.Color;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Tabela raportu: kolumny (pierwszy element kolumny to jej naglowek, dalej wartosci), z ramkami
 * lub bez, z kolorem tla i szerokosciami kolumn (null = rowne). Podtyp "barcode" niesie kod
 * kreskowy w naglowku pustej tabeli.
 */
@Getter
public class ReportElementTable implements ReportElement {

	private final List<List<String>> columns;

	private final boolean border;

	private final Color backgroundColor;

	private final float[] columnWidths;

	@Setter
	private String subType;

	@Setter
	private String header;

	public ReportElementTable(List<List<String>> columns, boolean border) {
		this(columns, border, null, null);
	}

	public ReportElementTable(List<List<String>> columns, boolean border, Color backgroundColor, float[] columnWidths) {
		this.columns = columns;
		this.border = border;
		this.backgroundColor = backgroundColor;
		this.columnWidths = columnWidths;
	}
}
