/*
 * Maps each FilterOperator to one Hibernate Restrictions call on the stored property, passing the
 * value unchanged with no conversion.
 */
package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.FilterOperator;

import java.util.Arrays;
import java.util.Collection;

import lombok.Getter;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * A filter comparing one property (a criteria path, aliases included) with a value. ILIKE and LIKE
 * take the value as a pattern (% wildcards); IN takes a collection or an array.
 */
@Getter
public class SimpleHibernateFilter implements HibernateFilter {

    private final String property;
    private final Object value;
    private final FilterOperator operator;

    public SimpleHibernateFilter(String property, Object value, FilterOperator operator) {
        this.property = property;
        this.value = value;
        this.operator = operator;
    }

    /**
     * A filter needing no value (ISNULL, ISNOTNULL).
     */
    public SimpleHibernateFilter(String property, FilterOperator operator) {
        // The value is left null because ISNULL and ISNOTNULL never read it.
        this(property, null, operator);
    }

    @Override
    public Criterion buildCriterion() {
        switch (operator) {
            case EQ:
                return Restrictions.eq(property, value);
            case NOTEQ:
                return Restrictions.ne(property, value);
            case LIKE:
                // No wildcards are added, so the value "abc" matches only "abc". A caller wanting
                // a prefix match passes "abc%".
                return Restrictions.like(property, value);
            case ILIKE:
                // Same as LIKE, but Hibernate compares the pattern without regard to case.
                return Restrictions.ilike(property, value);
            case GE:
                return Restrictions.ge(property, value);
            case GT:
                return Restrictions.gt(property, value);
            case LE:
                return Restrictions.le(property, value);
            case LT:
                return Restrictions.lt(property, value);
            case IN:
                // A collection is passed through as it is.
                if (value instanceof Collection) {
                    return Restrictions.in(property, (Collection<?>) value);
                }
                // An Object[] is used directly, and any other single value is wrapped, so 5
                // becomes the one-element array [5].
                return Restrictions.in(property, value instanceof Object[] ? (Object[]) value : Arrays.asList(value).toArray());
            case ISNULL:
                return Restrictions.isNull(property);
            case ISNOTNULL:
                return Restrictions.isNotNull(property);
            default:
                throw new IllegalArgumentException("Unsupported filter operator " + operator);
        }
    }
}
