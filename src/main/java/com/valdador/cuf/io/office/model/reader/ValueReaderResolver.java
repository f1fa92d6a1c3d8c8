package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Czytnik wartosci dla komorki wg jej typu: tekst, liczba (data, gdy komorka ma format daty),
 * wartosc logiczna; formula wg typu wartosci obliczonej; pusta i blad - null.
 */
public class ValueReaderResolver {

	private static final ValueReaderResolver INSTANCE = new ValueReaderResolver();

	private static final ValueReader DEFAULT_READER = (cellType, cell, evaluated, reader) -> {
		CellType type = cellType == CellType.FORMULA && evaluated != null ? evaluated.getCellType() : cellType;
		boolean formula = cellType == CellType.FORMULA && evaluated != null;
		switch (type) {
			case STRING:
				return formula ? evaluated.getStringValue() : cell.getStringCellValue();
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					return formula ? DateUtil.getJavaDate(evaluated.getNumberValue()) : cell.getDateCellValue();
				}
				return formula ? evaluated.getNumberValue() : cell.getNumericCellValue();
			case BOOLEAN:
				return formula ? evaluated.getBooleanValue() : cell.getBooleanCellValue();
			default:
				return null;
		}
	};

	public static ValueReaderResolver getInstance() {
		return INSTANCE;
	}

	public ValueReader resolve(CellType cellType, Cell cell) {
		return DEFAULT_READER;
	}
}
