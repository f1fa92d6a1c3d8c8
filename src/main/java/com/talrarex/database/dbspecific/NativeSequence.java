package com.talrarex.database.dbspecific;

/**
 * Zapytania SQL operujace na sekwencjach, w skladni danej bazy danych.
 */
public interface NativeSequence {

	String getCreateSequenceQuery(String sequenceName, int initialValue, int incrementValue);

	String getCurrentSequenceValueQuery(String sequenceName);

	String getDropSequenceQuery(String sequenceName);

	String getNextSequenceValueQuery(String sequenceName);

	String getResetSequenceValueQuery(String sequenceName);

	String getSequenceExistsQuery(String sequenceName);

	/**
	 * Czy zapytanie o kolejna wartosc jest wywolaniem procedury (a nie SELECT).
	 */
	boolean isNextSequenceValueQueryAProcedureCall();

	/**
	 * Czy zapytanie resetujace sekwencje jest poleceniem aktualizujacym (a nie SELECT).
	 */
	boolean isResetSequenceValueQueryAnUpdate();
}
