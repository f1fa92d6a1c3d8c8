package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;

/**
 * A filter on one User property; a filter on "active" also decides whether the user search looks
 * at active or at deactivated accounts.
 */
public class SimpleHibernateUserFilter extends SimpleHibernateFilter {

    public SimpleHibernateUserFilter(String property, Object value, FilterOperator operator) {
        super(property, value, operator);
    }
}
