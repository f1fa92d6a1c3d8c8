/*
 * Builds one Hibernate junction from child filters. A child may itself be a group, so nested
 * AND/OR trees become a single criterion.
 */
package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.LogicOperator;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Filters joined by AND (the default) or OR; a group without filters restricts nothing.
 */
@Setter
public class GroupHibernateFilter implements HibernateFilter {

    private LogicOperator logicOperator = LogicOperator.AND;

    private List<HibernateFilter> filters = new ArrayList<>();

    public GroupHibernateFilter() {
    }

    public GroupHibernateFilter(LogicOperator logicOperator) {
        this.logicOperator = logicOperator;
    }

    public void addFilter(HibernateFilter filter) {
        filters.add(filter);
    }

    @Override
    public Criterion buildCriterion() {
        // Only OR selects a disjunction. Any other value, including a null set through the setter,
        // gives a conjunction.
        Junction junction = logicOperator == LogicOperator.OR ? Restrictions.disjunction() : Restrictions.conjunction();
        for (HibernateFilter filter : filters) {
            // Children are built in the order they were added, and a new junction is made on every
            // call.
            junction.add(filter.buildCriterion());
        }
        return junction;
    }
}
