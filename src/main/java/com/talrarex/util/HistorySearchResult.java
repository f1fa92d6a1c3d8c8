package com.talrarex.util;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Wynik wyszukiwania zadan w historii: znalezione zadania (HistoryVariable) i liczba wierszy zapytania.
 */
@Getter
@Setter
public class HistorySearchResult {

	private int size;

	private List<HistoryVariable> results;
}
