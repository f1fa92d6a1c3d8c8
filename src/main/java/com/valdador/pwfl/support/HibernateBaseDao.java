/*
 * Implements BaseDao reads with Hibernate criteria on the session of the current transaction. The
 * entity class is fixed in the constructor, from the subclass's first type argument or passed in,
 * and every criteria built here starts from it. Id and property lookups build a criteria through
 * createCriteria, then hand it to findOne or findByCriteria, which attach it to the session.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.transaction.annotation.Transactional;

/**
 * Odczyt encji przez Hibernate, w sesji bieżącej transakcji. Typ encji brany jest z pierwszego
 * argumentu typu podklasy.
 */
@Transactional
public abstract class HibernateBaseDao<T, PK extends Serializable> implements BaseDao<T, PK> {

	protected Class<? extends T> type;

	@Autowired
	private SessionFactory sessionFactory;

	@SuppressWarnings("unchecked")
	protected HibernateBaseDao() {
		// Resolves T from the concrete subclass, e.g. a subclass declared with
		// HibernateEditableDao<Foo, Long> gives Foo; when no arguments can be resolved the type
		// stays null.
		Class<?>[] args = GenericTypeResolver.resolveTypeArguments(getClass(), HibernateBaseDao.class);
		this.type = args != null ? (Class<T>) args[0] : null;
	}

	protected HibernateBaseDao(Class<T> type) {
		this.type = type;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	protected DetachedCriteria createCriteria(String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(type);
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		if (joins.length > 0) {
			// złączenia kolekcji powtarzają wiersze encji głównej
			dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		}
		return dc;
	}

	@Override
	public T get(PK id) {
		return getSession().get(type, id);
	}

	@Override
	public T get(PK id, String... joins) {
		// Without joins the session's own get by identifier is used, with no criteria query.
		if (joins.length == 0) {
			return get(id);
		}
		DetachedCriteria dc = createCriteria(joins);
		dc.add(Restrictions.idEq(id));
		return findOne(dc);
	}

	@Override
	public List<T> getAll(String... joins) {
		return findByCriteria(createCriteria(joins));
	}

	@Override
	public List<T> getAll(Integer start, Integer limit, String... joins) {
		return findByCriteria(createCriteria(joins), start, limit);
	}

	@Override
	public List<T> findByCriteria(DetachedCriteria dc) {
		return findByCriteria(dc, null, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
		Criteria criteria = dc.getExecutableCriteria(getSession());
		// A null start begins at the first row; e.g. start 20 and limit 0 skip 20 rows and return
		// all the rest.
		if (start != null) {
			criteria.setFirstResult(start);
		}
		// A limit of 0 (or less) means no limit: callers pass 0, 0 for every row.
		if (limit != null && limit > 0) {
			criteria.setMaxResults(limit);
		}
		return criteria.list();
	}

	@Override
	public EntityScroll<T> scrollByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
		Criteria criteria = dc.getExecutableCriteria(getSession());
		if (start != null) {
			criteria.setFirstResult(start);
		}
		// Same paging rule as findByCriteria: a limit of zero or less reads to the end.
		if (limit != null && limit > 0) {
			criteria.setMaxResults(limit);
		}
		return new EntityScroll<>(criteria.scroll());
	}

	@Override
	@SuppressWarnings("unchecked")
	public T findOne(DetachedCriteria dc) {
		// uniqueResult raises Hibernate's NonUniqueResultException when the criteria match several
		// distinct entities, instead of picking one.
		return (T) dc.getExecutableCriteria(getSession()).uniqueResult();
	}

	@Override
	public T findOneByProperty(String property, Object value, String... joins) {
		DetachedCriteria dc = createCriteria(joins);
		dc.add(Restrictions.eq(property, value));
		return findOne(dc);
	}

	@Override
	public T getByField(String property, Object value, String... joins) {
		return findOneByProperty(property, value, joins);
	}

	@Override
	public List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins) {
		DetachedCriteria dc = createCriteria(joins);
		dc.add(Restrictions.eq(property, value));
		return findByCriteria(dc, start, limit);
	}

	@Override
	public long countByCriteria(DetachedCriteria dc) {
		// Listing with the same criteria afterwards yields the row count instead of entities,
		// since the projection stays set; a null result is read as 0.
		dc.setProjection(Projections.rowCount());
		Number count = (Number) dc.getExecutableCriteria(getSession()).uniqueResult();
		return count == null ? 0L : count.longValue();
	}

	@Override
	public long countAll() {
		// Counts from a fresh criteria without joins or restrictions, so every row of the type is
		// counted.
		return countByCriteria(DetachedCriteria.forClass(type));
	}
}
