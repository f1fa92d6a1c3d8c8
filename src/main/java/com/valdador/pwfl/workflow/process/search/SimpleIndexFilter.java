package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.FilterOperator;

import lombok.Getter;
import lombok.Setter;

/**
 * Compares one column of a process index table (the variable id) with a value.
 */
@Getter
@Setter
public class SimpleIndexFilter implements IndexFilter {

	private String column;

	private Object value;

	private FilterOperator operator;

	public SimpleIndexFilter(String column, Object value) {
		this(column, value, FilterOperator.EQ);
	}

	public SimpleIndexFilter(String column, Object value, FilterOperator operator) {
		this.column = column;
		this.value = value;
		this.operator = operator;
	}

	/**
	 * The same conditions as a filter of a document class index table.
	 */
	@Override
	public String getCondition(String parameterName) {
		return new com.valdador.pwfl.archive.search.SimpleIndexFilter(column, value, operator).getCondition(parameterName);
	}

	@Override
	public Object getValue() {
		if (operator == FilterOperator.ISNULL || operator == FilterOperator.ISNOTNULL)
			return null;
		return value;
	}
}
