package com.valdador.cuf.io.office.model;

import lombok.Getter;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Wartosc komorki arkusza z jej polozeniem (wiersz, kolumna - od 0 - i nazwa arkusza); null dla
 * pustej komorki.
 */
@Getter
public class CellValue<T> {

	private final int row;

	private final int column;

	private final String sheetName;

	private final T value;

	public CellValue(Cell cell, T value) {
		this(cell.getRowIndex(), cell.getColumnIndex(), cell.getSheet().getSheetName(), value);
	}

	public CellValue(int row, int column, String sheetName, T value) {
		this.row = row;
		this.column = column;
		this.sheetName = sheetName;
		this.value = value;
	}
}
