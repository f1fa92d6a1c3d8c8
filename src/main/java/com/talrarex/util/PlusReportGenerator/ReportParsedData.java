package com.talrarex.util.PlusReportGenerator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Wynik parsowania schematu PDF: elementy raportu w kolejnosci sekcji i tytul dokumentu.
 */
@Getter
@Setter
public class ReportParsedData {

	private List<ReportElement> elementList;

	private String sTitle;
}
