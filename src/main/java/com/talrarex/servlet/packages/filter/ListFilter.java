package com.talrarex.servlet.packages.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Kolumna ma jedna z podanych wartosci; pusta lista nie przepuszcza niczego.
 */
public class ListFilter implements Filter {

	private final String field;

	private final List<String> values;

	public ListFilter(String field, List<String> values) {
		this.field = field;
		this.values = values;
	}

	@Override
	public String getCondition() {
		if (values.isEmpty()) {
			return "1 = 0";
		}
		return column(field) + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
	}

	@Override
	public List<Object> getValues() {
		return new ArrayList<Object>(values);
	}

	/**
	 * Nazwa kolumny listy w cudzyslowie (cudzyslowy w nazwie podwojone).
	 */
	static String column(String field) {
		return "\"" + field.toLowerCase().replace("\"", "\"\"") + "\"";
	}
}
