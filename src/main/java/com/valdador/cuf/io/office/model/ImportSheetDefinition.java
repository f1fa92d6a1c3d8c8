package com.valdador.cuf.io.office.model;

import com.valdador.cuf.io.office.model.reader.ValueReader;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Definicja wczytywanej strony arkusza: nazwa, mapowanie naglowkow kolumn na klucze danych (bez
 * mapowania kluczami sa naglowki), klucze kolumn nieobowiazkowych i czytniki wartosci wg naglowka.
 */
@Getter
@Setter
public class ImportSheetDefinition {

	private final String name;

	private Map<String, String> mappings;

	private String[] optionalColumns = new String[0];

	private Map<String, ValueReader> valueReaders = new HashMap<>();

	public ImportSheetDefinition(String name) {
		this.name = name;
	}
}
