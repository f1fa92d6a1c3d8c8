package com.talrarex.util.PlusReportGenerator;

/**
 * Element raportu PDF (sekcja schematu) w kolejnosci, w jakiej trafia do dokumentu.
 */
public interface ReportElement {
}
