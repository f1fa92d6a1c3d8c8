package com.valdador.pwfl.support;

import java.io.Serializable;

import org.hibernate.Session;

/**
 * Odczyt i zapis encji dowolnego typu, bez własnej klasy DAO
 * ({@link com.valdador.pwfl.util.ServiceFactory#getCustomService(Class, Class)}).
 */
public interface CustomService<T, PK extends Serializable> extends EditableDao<T, PK> {

	/**
	 * @return encja o podanej wartości właściwości albo null
	 */
	T getByField(String property, Object value);

	Session getSession();
}
