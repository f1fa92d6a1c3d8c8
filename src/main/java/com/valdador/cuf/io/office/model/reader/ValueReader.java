package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;

/**
 * Odczyt wartosci komorki: typ komorki, komorka, jej wartosc obliczona (dla formul) i czytnik, ktory
 * ja czyta.
 */
public interface ValueReader {

	Object readCellValue(CellType cellType, Cell cell, CellValue evaluated, ValueReader reader);
}
