/*
 * Builds a case-insensitive "contains" condition for one column of the package process list, with
 * the search text wrapped in wildcards as its single query parameter.
 */
package com.talrarex.servlet.packages.filter;

import java.util.Collections;
import java.util.List;

/**
 * Kolumna zawiera podany tekst (bez wzgledu na wielkosc liter).
 */
public class SimpleFilter implements Filter {

	private final String field;

	private final String value;

	public SimpleFilter(String field, String value) {
		this.field = field;
		this.value = value;
	}

	@Override
	public String getCondition() {
		// The column is cast to VARCHAR so that non-text columns such as dates can also be matched
		// as text. The name is quoted by ListFilter.column, which lowercases it and doubles any
		// quote inside it.
		return "CAST(" + ListFilter.column(field) + " AS VARCHAR) ILIKE ?";
	}

	@Override
	public List<Object> getValues() {
		// A value "abc" becomes "%abc%", which fills the one "?" in the condition.
		return Collections.singletonList("%" + value + "%");
	}
}
