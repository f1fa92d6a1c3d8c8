package com.talrarex.util.sort.properties;

/**
 * Kolumna listy (display tag), po ktorej mozna sortowac: sciezka wlasciwosci w zapytaniu
 * (Criteria).
 */
public interface SortProperty {

	String getProperty();
}
