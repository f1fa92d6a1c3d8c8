package com.valdador.cuf.io.office.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Wczytana strona arkusza: wiersze (klucz kolumny - wartosc komorki), nazwa strony i naglowki.
 */
@Getter
@AllArgsConstructor
public class SheetDefinition {

	private final List<Map<String, CellValue<?>>> data;

	private final String name;

	private final String[] headers;
}
