/*
 * Adds writes to HibernateBaseDao: each method calls the matching operation on the session of the
 * current transaction, so changes reach the database at flush or commit.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;

/**
 * Odczyt i zapis encji przez Hibernate, w sesji bieżącej transakcji.
 */
public abstract class HibernateEditableDao<T, PK extends Serializable> extends HibernateBaseDao<T, PK>
		implements EditableDao<T, PK> {

	/**
	 * Leaves the entity type to be resolved from the subclass's type arguments.
	 */
	protected HibernateEditableDao() {
	}

	protected HibernateEditableDao(Class<T> type) {
		super(type);
	}

	@Override
	public void delete(T entity) {
		getSession().delete(entity);
	}

	@Override
	@SuppressWarnings("unchecked")
	public PK save(T entity) {
		return (PK) getSession().save(entity);
	}

	@Override
	public void update(T entity) {
		getSession().update(entity);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T merge(T entity) {
		return (T) getSession().merge(entity);
	}

	@Override
	public void flush() {
		getSession().flush();
	}
}
