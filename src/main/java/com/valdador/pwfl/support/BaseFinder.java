/*
 * Declares the reads a service offers for one entity type: lookups by id, by property and by
 * Hibernate detached criteria, with optional paging and fetch joins, plus counts and counted
 * results that pair a page of entities with a total. It mirrors BaseDao's reads, naming the
 * criteria count count instead of countByCriteria.
 */
package com.valdador.pwfl.support;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Odczyt encji jednego typu przez usługę.
 *
 * @param <T> Typ encji.
 * @param <PK> Typ identyfikatora.
 */
public interface BaseFinder<T, PK extends Serializable> {

	List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	List<T> findByCriteria(DetachedCriteria dc);

	T findOneByProperty(String property, Object value, String... joins);

	List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	T findOne(DetachedCriteria dc);

	T get(PK id);

	T get(PK id, String... joins);

	List<T> getAll(String... joins);

	List<T> getAll(Integer start, Integer limit, String... joins);

	long count(DetachedCriteria dc);

	long countAll();

	CountedResult<T> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);

	CountedResult<T> getCountedResult(DetachedCriteria dc, Pagination pagination);
}
