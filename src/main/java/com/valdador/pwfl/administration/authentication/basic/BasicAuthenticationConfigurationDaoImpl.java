/*
 * Lists every basic authentication configuration ordered by one property. It builds a Hibernate
 * DetachedCriteria and passes it to the inherited findByCriteria.
 */
package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

@Repository
public class BasicAuthenticationConfigurationDaoImpl extends HibernateEditableDao<BasicAuthenticationConfiguration, String> implements BasicAuthenticationConfigurationDao {

	public List<BasicAuthenticationConfiguration> getAll(Sorter sorter){

		DetachedCriteria dc =  DetachedCriteria.forClass(BasicAuthenticationConfiguration.class);
		// Only ASC gives ascending order; any other direction, null included, sorts descending. A
		// null sorter throws here.
		if (sorter.getDirection() == SortDirection.ASC)
			dc.addOrder(Order.asc(sorter.getProperty()));
		else
			dc.addOrder(Order.desc(sorter.getProperty()));
		return findByCriteria(dc);
	}
}
