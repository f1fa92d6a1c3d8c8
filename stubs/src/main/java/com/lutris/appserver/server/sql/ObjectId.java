// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

import java.math.BigDecimal;

/** The numeric id of a stored data object. */
public class ObjectId implements java.io.Serializable, Comparable<ObjectId> {
	private static final long serialVersionUID = 1L;

	private final BigDecimal value;

	public ObjectId(BigDecimal value) {
		this.value = value;
	}

	public ObjectId(long value) {
		this.value = BigDecimal.valueOf(value);
	}

	public ObjectId(String value) {
		this.value = new BigDecimal(value);
	}

	public BigDecimal toBigDecimal() {
		return value;
	}

	public long longValue() {
		return value.longValue();
	}

	@Override
	public int compareTo(ObjectId o) {
		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectId && ((ObjectId) o).value.compareTo(value) == 0;
	}

	@Override
	public int hashCode() {
		return value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		return value.toPlainString();
	}
}
