package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Type;

/**
 * One declared value of a component parameter: its type (a value type, VARIABLE or FUNCTION),
 * the value itself and whether a tabular variable is taken as its whole column.
 */
public class ParameterValue {

	private Type<?> type;

	private Object value;

	private Boolean wholeColumn;

	public ParameterValue(Type<?> type, Object value) {
		this(type, value, false);
	}

	public ParameterValue(Type<?> type, Object value, Boolean wholeColumn) {
		this.type = type;
		this.value = value;
		this.wholeColumn = wholeColumn;
	}

	public Type<?> getType() {
		return type;
	}

	public void setType(Type<?> type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Boolean getWholeColumn() {
		return wholeColumn;
	}

	/** A copy that can be changed (resolved) without changing this declaration. */
	public ParameterValue snapshot() {
		return new ParameterValue(type, value, wholeColumn);
	}
}
