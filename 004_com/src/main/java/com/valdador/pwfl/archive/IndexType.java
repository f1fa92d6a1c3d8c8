package com.valdador.pwfl.archive;

/**
 * Type of a document class index (a column of the class's index table).
 */
public enum IndexType {
	STRING,
	INTEGER,
	LONG,
	DOUBLE,
	DATE,
	DATETIME,
	BOOLEAN,
	LIST;

	/**
	 * The type stored under the given name (its string form, any case); null for null or an
	 * unknown name.
	 */
	public static IndexType getType(String type) {
		if (type == null) {
			return null;
		}
		for (IndexType value : values()) {
			if (value.name().equalsIgnoreCase(type.trim())) {
				return value;
			}
		}
		return null;
	}
}
