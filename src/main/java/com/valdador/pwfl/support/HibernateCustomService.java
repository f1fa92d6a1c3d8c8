/*
 * Gives a CustomService for an entity class passed at construction, so no DAO subclass is needed;
 * getByField without joins delegates to findOneByProperty.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;

/**
 * {@link CustomService} dla typu encji podanego przy tworzeniu.
 */
public class HibernateCustomService<T, PK extends Serializable> extends HibernateEditableDao<T, PK>
		implements CustomService<T, PK> {

	public HibernateCustomService(Class<T> type) {
		super(type);
	}

	@Override
	public T getByField(String property, Object value) {
		return findOneByProperty(property, value);
	}
}
