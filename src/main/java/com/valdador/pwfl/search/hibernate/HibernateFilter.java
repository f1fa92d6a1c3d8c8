package com.valdador.pwfl.search.hibernate;

import org.hibernate.criterion.Criterion;

/**
 * A search filter that becomes a Hibernate criteria restriction.
 */
public interface HibernateFilter {

    Criterion buildCriterion();
}
