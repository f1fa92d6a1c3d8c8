package com.valdador.pwfl.support;

import java.io.Serializable;

/**
 * Odczyt i zapis encji jednego typu przez usługę.
 *
 * @param <T> Typ encji.
 * @param <PK> Typ identyfikatora.
 */
public interface EditableService<T, PK extends Serializable> extends BaseFinder<T, PK> {

	void delete(T entity);

	void update(T entity);

	PK save(T entity);
}
