/*
 * Turns one column comparison into an SQL condition with a named placeholder. The column is taken
 * verbatim from the string constructor, or derived from an id by columnName.
 */
package com.valdador.pwfl.archive.search;

import java.util.Collection;

import com.valdador.pwfl.search.FilterOperator;

import lombok.Getter;

/**
 * Compares one column of a document class index table with a value. The column is given by the
 * index id (column idx000&lt;id&gt;) or by one of the fixed columns of the table (the *_COLUMN ids).
 */
@Getter
public class SimpleIndexFilter implements IndexFilter {

	/**
	 * columnName maps these negative ids to the fixed columns. Any other id becomes
	 * idx.idx000<id>, so 42 gives idx.idx00042.
	 */
	public static final Long DOCUMENTID_COLUMN = -1L;

	public static final Long FILEID_COLUMN = -2L;

	public static final Long EXPIRATION_DATE_COLUMN = -3L;

	public static final Long EXPIRED_COLUMN = -4L;

	private static final String IDX_PREFIX = "idx000";

	private final String column;

	private final Object value;

	private final FilterOperator operator;

	public SimpleIndexFilter(String column, Object value, FilterOperator operator) {
		this.column = column;
		this.value = value;
		this.operator = operator;
	}

	public SimpleIndexFilter(Long indexId, Object value) {
		this(indexId, value, FilterOperator.EQ);
	}

	public SimpleIndexFilter(Long indexId, Object value, FilterOperator operator) {
		this(columnName(indexId), value, operator);
	}

	private static String columnName(Long indexId) {
		if (DOCUMENTID_COLUMN.equals(indexId))
			return "idx.id";
		if (FILEID_COLUMN.equals(indexId))
			return "idx.fileid";
		if (EXPIRATION_DATE_COLUMN.equals(indexId))
			return "idx.expiretion_date";
		if (EXPIRED_COLUMN.equals(indexId))
			return "idx.expired";
		return "idx." + IDX_PREFIX + indexId;
	}

	@Override
	public String getCondition(String parameterName) {
		// With parameter p, ILIKE on idx.idx00042 gives lower(idx.idx00042) like lower(:p), which
		// compares without regard to case.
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
			// EQ, and any operator without its own case, turns a null value into is null and a
			// Collection into in (...). A null value therefore puts no placeholder into the SQL.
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
		// ISNULL and ISNOTNULL put no placeholder into the condition, so their value reads as null
		// whatever was given.
		if (operator == FilterOperator.ISNULL || operator == FilterOperator.ISNOTNULL)
			return null;
		return value;
	}
}
