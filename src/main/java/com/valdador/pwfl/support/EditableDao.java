package com.valdador.pwfl.support;

import java.io.Serializable;

/**
 * Odczyt i zapis encji jednego typu.
 *
 * @param <T> Typ encji.
 * @param <PK> Typ identyfikatora.
 */
public interface EditableDao<T, PK extends Serializable> extends BaseDao<T, PK> {

	void delete(T entity);

	PK save(T entity);

	void update(T entity);

	T merge(T entity);

	/**
	 * Writes pending changes of the session to the database.
	 */
	void flush();
}
