/*
 * Generic read-only finder that forwards each query to the Dao a subclass supplies, wrapping most
 * calls in a read-only Spring transaction. Subclasses must set dao before use, while type is
 * filled in by the constructor from the direct superclass's first type argument. getCountedResult
 * combines a count and a paged, sorted fetch over the same criteria into one CountedResult.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.support.EntityScroll;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseFinderImpl<T, PK extends Serializable, Dao extends BaseDao<T, PK>> implements BaseFinder<T, PK> {

    protected Dao dao;

    protected Class<?> type;

    @Override
    @Transactional(readOnly = true)
    public List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
        return dao.findByCriteria(dc, firstResult, maxResult);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findByCriteria(DetachedCriteria dc) {
        return dao.findByCriteria(dc);
    }

    /**
     * The entities the criteria select, read one by one; the caller closes the scroll.
     */
    public EntityScroll<T> scrollByCriteria(DetachedCriteria dc) {
        return dao.scrollByCriteria(dc, null, null);
    }

    public EntityScroll<T> scrollByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
        return dao.scrollByCriteria(dc, start, limit);
    }

    @Override
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public T findOneByProperty(String property, Object value, String... joins) {
        return dao.findOneByProperty(property, value, joins);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins) {
        return dao.findByProperty(property, value, start, limit, joins);
    }

    @Override
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public T findOne(DetachedCriteria dc) {
        return dao.findOne(dc);
    }

    @Override
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public T get(PK id) {
        return dao.get(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public List<T> getAll(String... joins) {
        // Passing null start and limit makes the three-argument getAll fall back to the unpaged
        // dao call.
        return getAll(null, null, joins);
    }

    @Override
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public List<T> getAll(Integer start, Integer limit, String... joins) {
        // Paging applies only when both start and limit are given. If either is null the whole set
        // is read, so getAll(0, null) returns every row.
        if (start != null && limit != null)
            return dao.getAll(start, limit, joins);
        else
            return dao.getAll(joins);
    }

    @Override
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public T get(PK id, String... joins) {
        return dao.get(id, joins);
    }

    public BaseFinderImpl() {
        // Reads the first type argument of the direct superclass. For example, a subclass declared
        // as extending EditableServiceImpl<User, Long, UserDao> gets type = User.class. If the
        // direct superclass is not parameterized, type stays null.
        if (getClass().getGenericSuperclass() instanceof ParameterizedType) {
            this.type = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long count(DetachedCriteria dc) {
        return dao.countByCriteria(dc);
    }

    @Override
    @Transactional(readOnly = true)
    public long countAll() {
        return dao.countAll();
    }

    protected void addLike(String field, String value, DetachedCriteria dc) {
        // Blank or null values add no restriction. The value is used as the pattern as given, so
        // callers add any % wildcards themselves, and matching ignores case.
        if (StringUtils.isNotBlank(value))
            dc.add(Restrictions.ilike(field, value));
    }

    @Override
    @Transactional(readOnly = true)
    public CountedResult<T> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
        // The total is taken before ordering is added to the criteria, so it counts every matching
        // row, not just the requested page.
        long total = this.count(dc);
        // Removes any projection from the criteria, whatever the count step set, so the fetch
        // below selects whole entities.
        dc.setProjection(null);
        // Collapses duplicate root entities that joins in the criteria would otherwise return more
        // than once.
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        if (sorter != null) {
            // Any direction other than ASC sorts descending.
            if (sorter.getDirection() == SortDirection.ASC)
                dc.addOrder(Order.asc(sorter.getProperty()));
            else
                dc.addOrder(Order.desc(sorter.getProperty()));
        }
        List<T> list = this.findByCriteria(dc, start, limit);
        CountedResult<T> result = new CountedResult<T>();
        result.setData(list);
        result.setTotal(total);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public CountedResult<T> getCountedResult(DetachedCriteria dc, Pagination pagination) {
        // pagination must not be null. Its sorter may be null, which leaves the order unset.
        return getCountedResult(dc, pagination.getSorter(), pagination.getStart(), pagination.getLimit());
    }

}
