/*
 * Helpers for native SQL over per-class index tables, where index id N lives in column idx000N and
 * is bound as the named parameter valN. getIndexType maps an IndexType to the Hibernate type used
 * for scalars and typed nulls. The where and update builders write fragments with those names, and
 * setIdxParams binds the matching values with per-type conversion, parsing date strings with the
 * shared formats below.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.util.exception.ServiceException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DocumentIndexQueryUtils {
	/**
	 * SimpleDateFormat is not thread-safe, and these instances are shared statically across every
	 * caller, so each parse holds the instance's lock.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static SimpleDateFormat dateTimeShortFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * Any type not listed, including STRING, LIST and null, falls back to STRING.
	 */
	public static Type getIndexType(IndexType type) {
		if (type == IndexType.DOUBLE) {
			return StandardBasicTypes.DOUBLE;
		} else if (type == IndexType.LONG) {
			return StandardBasicTypes.LONG;
		} else if (type == IndexType.DATE) {
			return StandardBasicTypes.DATE;
		} else if (type == IndexType.DATETIME) {
			return StandardBasicTypes.TIMESTAMP;
		} else if (type == IndexType.BOOLEAN) {
			return StandardBasicTypes.BOOLEAN;
		} else {
			return StandardBasicTypes.STRING;
		}
	}

	public static String buildIdxWhereQuery(Map<Long, Object> indexes,
			Map<Long, IndexType> indexTypes) {
		return buildIdxWhereQuery(indexes, " and ", indexTypes);
	}

	/**
	 * Non-null values become equality tests and null values become is null tests, with all value
	 * tests written before all null tests and each group in HashMap order; e.g. {3:"abc", 5:null}
	 * with " and " gives "idx0003 =:val3 and idx0005 is null ". A blank value of a STRING index
	 * also matches null: "( idx0003 =:val3 or idx0003 is null )".
	 */
	public static String buildIdxWhereQuery(Map<Long, Object> indexes,
			String operator, Map<Long, IndexType> indexTypes) {
		Set<Long> nullIdx = new HashSet<Long>();
		Map<Long, Object> valueIdx = new HashMap<Long, Object>();

		for (Long idx : indexes.keySet()) {
			Object value = indexes.get(idx);
			if (value != null) {
				valueIdx.put(idx, value);
			} else {
				nullIdx.add(idx);
			}
		}

		StringBuilder where = new StringBuilder();
		for (Long id : valueIdx.keySet()) {
			if (indexTypes.get(id) == IndexType.STRING) {
				boolean emptyString = StringUtils.isBlank(valueIdx.get(id)
						.toString());
				if (emptyString) {
					where.append("( ");
				}
				where.append("idx000").append(id).append(" =:val").append(id);
				if (emptyString) {
					where.append(" or idx000").append(id)
							.append(" is null )");
				}
			} else {
				where.append("idx000").append(id).append(" =:val").append(id);
			}
			where.append(operator);
		}
		for (Long id : nullIdx) {
			where.append("idx000").append(id).append(" is null ")
					.append(operator);
		}
		// Each term ends with the operator, so the last one is cut off; an empty map gives an
		// empty string.
		if (where.length() > 0) {
			return where.substring(0, where.length() - operator.length());
		} else {
			return "";
		}
	}

	/**
	 * Writes one assignment per key, e.g. keys 3 and 5 with ", " give "idx0003 =:val3, idx0005
	 * =:val5"; the values themselves are not read here.
	 */
	public static String buildIdxUpdateQuery(Map<Long, Object> indexes,
			String operator) {
		StringBuilder where = new StringBuilder();
		for (Long id : indexes.keySet()) {
			where.append("idx000").append(id).append(" =:val").append(id)
					.append(operator);
		}
		if (where.length() > 0) {
			return where.substring(0, where.length() - operator.length());
		} else {
			return "";
		}
	}

	/**
	 * If two indexes share an id, the one iterated last wins.
	 */
	public static Map<Long, IndexType> getIndexTypeMap(
			Set<DocumentClassIndex> indexes) {
		Map<Long, IndexType> indexTypes = new HashMap<Long, IndexType>();
		for (DocumentClassIndex dci : indexes) {
			indexTypes.put(dci.getId(), dci.getType());
		}
		return indexTypes;
	}

	/**
	 * Binds every key of idx, including null values, which get a null of that index's Hibernate
	 * type; an id missing from indexTypes is bound as a string.
	 */
	public static void setIdxParams(SQLQuery sql, Map<Long, Object> idx,
			Map<Long, IndexType> indexTypes) {
		for (Long id : idx.keySet()) {
			IndexType type = indexTypes.get(id);
			Object val = idx.get(id);
			if (val == null) {
				sql.setParameter("val" + id, null, getIndexType(type));
				continue;
			}
			if (type == IndexType.LONG) {
				sql.setParameter("val" + id, val);
				continue;
			} else if (type == IndexType.DOUBLE) {
				// DOUBLE values must already be Double instances; other number types are not
				// converted.
				Double d = (Double) val;
				sql.setDouble("val" + id, d);
				continue;
			} else if (type == IndexType.DATE) {
				// Date values are bound as they are; other values are parsed as yyyy-MM-dd, an
				// empty string binds a null date, and text that cannot be parsed throws
				// ServiceException naming the index id.
				Date date = null;
				if (val instanceof Date) {
					date = (Date) val;
				} else {
					String sDate = val.toString();
					if (!StringUtils.isEmpty(sDate)) {
						try {
							synchronized (dateFormat) {
								date = dateFormat.parse(sDate);
							}
						} catch (ParseException e) {
							throw new ServiceException("Warość indeksu o id "
									+ id
									+ " ma nieprawidłową wartość: " + val);
						}
					}
				}
				sql.setDate("val" + id, date);
				continue;
			} else if (type == IndexType.DATETIME) {
				// Same as DATE but parsed to minute precision as yyyy-MM-dd HH:mm and bound as a
				// timestamp.
				Date date = null;
				if (val instanceof Date) {
					date = (Date) val;
				} else {
					String sDate = val.toString();
					if (!StringUtils.isEmpty(sDate)) {
						try {
							synchronized (dateTimeShortFormat) {
								date = dateTimeShortFormat.parse(sDate);
							}
						} catch (ParseException e) {
							throw new ServiceException("Warość indeksu o id "
									+ id
									+ " ma nieprawidłową wartość: " + val);
						}
					}
				}
				sql.setTimestamp("val" + id, date);
				continue;
			} else if (type == IndexType.LIST) {
				sql.setParameter("val" + id, val);
				continue;
			} else if (type == IndexType.BOOLEAN) {
				// Booleans are bound as their text form, e.g. true becomes "true".
				sql.setString("val" + id, val.toString());
				continue;
			}
			// Any other type, including STRING, is bound as its toString text.
			sql.setString("val" + id, val.toString());
		}
	}
}
