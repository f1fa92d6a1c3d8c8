package com.valdador.pwfl.workflow.process;

/**
 * Type of a process index (a data field of the process kept in its index table).
 */
public enum IndexType {
	STRING,
	INTEGER,
	DOUBLE,
	DATE,
	BOOLEAN;

	/**
	 * The index type of a data field's Java type name (e.g. "java.lang.Long"); text for any type
	 * not listed.
	 */
	public static IndexType fromString(String javaType) {
		if (javaType == null) {
			return STRING;
		}
		switch (javaType) {
			case "java.lang.Long":
			case "java.lang.Integer":
			case "long":
			case "int":
				return INTEGER;
			case "java.lang.Double":
			case "java.lang.Float":
			case "double":
			case "float":
				return DOUBLE;
			case "java.util.Date":
				return DATE;
			case "java.lang.Boolean":
			case "boolean":
				return BOOLEAN;
			default:
				return STRING;
		}
	}
}
