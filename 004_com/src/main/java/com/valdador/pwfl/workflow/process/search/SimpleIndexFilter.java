package com.valdador.pwfl.workflow.process.search;

import java.util.Collection;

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

	@Override
	public String getCondition(String parameterName) {
		String param = ":" + parameterName;
		switch (operator) {
			case NOTEQ:
				return column + " <> " + param;
			case LIKE:
				return column + " like " + param;
			case ILIKE:
				return "lower(" + column + ") like lower(" + param + ")";
			case GE:
				return column + " >= " + param;
			case GT:
				return column + " > " + param;
			case LE:
				return column + " <= " + param;
			case LT:
				return column + " < " + param;
			case IN:
				return column + " in (" + param + ")";
			case ISNULL:
				return column + " is null";
			case ISNOTNULL:
				return column + " is not null";
			case EQ:
			default:
				if (value == null)
					return column + " is null";
				if (value instanceof Collection)
					return column + " in (" + param + ")";
				return column + " = " + param;
		}
	}

	@Override
	public Object getValue() {
		if (operator == FilterOperator.ISNULL || operator == FilterOperator.ISNOTNULL)
			return null;
		return value;
	}
}
