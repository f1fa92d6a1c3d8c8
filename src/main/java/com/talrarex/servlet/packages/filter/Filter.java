package com.talrarex.servlet.packages.filter;

import java.util.List;

/**
 * Filtr listy procesow pakietu (filtr siatki ExtJS): warunek SQL na kolumnie listy i jego
 * wartosci (parametry zapytania).
 */
public interface Filter {

	String getCondition();

	List<Object> getValues();
}
