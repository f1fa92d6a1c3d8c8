package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Odczyt encji jednego typu.
 *
 * @param <T> Typ encji.
 * @param <PK> Typ identyfikatora.
 */
public interface BaseDao<T, PK extends Serializable> {

	T get(PK id);

	/**
	 * @param joins ścieżki właściwości pobierane w tym samym zapytaniu
	 */
	T get(PK id, String... joins);

	List<T> getAll(String... joins);

	List<T> getAll(Integer start, Integer limit, String... joins);

	List<T> findByCriteria(DetachedCriteria dc);

	List<T> findByCriteria(DetachedCriteria dc, Integer start, Integer limit);

	/** The entities the criteria select, read one by one; the caller closes the scroll. */
	EntityScroll<T> scrollByCriteria(DetachedCriteria dc, Integer start, Integer limit);

	T findOne(DetachedCriteria dc);

	T findOneByProperty(String property, Object value, String... joins);

	/**
	 * The one entity whose property has the value (null when none), with the given joins fetched.
	 */
	T getByField(String property, Object value, String... joins);

	List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	/**
	 * Liczy wiersze kryterium; zostawia na nim projekcję liczącą.
	 */
	long countByCriteria(DetachedCriteria dc);

	long countAll();
}
