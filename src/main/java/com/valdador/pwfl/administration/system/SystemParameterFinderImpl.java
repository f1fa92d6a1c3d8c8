/*
 * Looks up parameter categories and system parameters with Hibernate criteria queries. Category
 * queries run directly on the current session, which relies on the transaction opened by the
 * class-level @Transactional. Parameter queries build a DetachedCriteria and pass it to the
 * injected DAO. In each method, every name in the joins argument turns that association into an
 * eager fetch join.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemParamterDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("systemParameterFinder")
@Transactional
@Provides(SystemParameterFinder.class)
public class SystemParameterFinderImpl extends BaseFinderImpl<SystemParameter, Long, SystemParamterDao>
		implements
			SystemParameterFinder {

	@Autowired
	SessionFactory sessionFactory;

	@Autowired
	public void setDao(SystemParamterDao dao) {
		// Fills the dao field inherited from BaseFinderImpl, which findByCategory and
		// getPublicSystemParameters query through.
		this.dao = dao;
	}

	@Override
	public List<Category> getAllCategories(String...joins) {
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(Category.class);
		// Fetch joins on collections repeat the root row once per child; DISTINCT_ROOT_ENTITY
		// removes these duplicates in memory, so each category appears once.
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		for (String join : joins) {
			criteria.setFetchMode(join, FetchMode.JOIN);
		}
		return criteria.list();
	}

	@Override
	public List<SystemParameter> findByCategory(String categoryKey, String...joins) {
		DetachedCriteria criteria = DetachedCriteria.forClass(SystemParameter.class);
		// The sub-criteria joins the category association and filters on the category's key, not
		// on a key of the parameter itself.
		criteria.createCriteria("category").add(Restrictions.eq("key", categoryKey));
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		for (String join : joins) {
			criteria.setFetchMode(join, FetchMode.JOIN);
		}
		return dao.findByCriteria(criteria);
	}

	@Override
	public Category findCategory(String categoryKey, String...joins) {
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(Category.class);
		criteria.add(Restrictions.eq("key", categoryKey));
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		for (String join : joins) {
			criteria.setFetchMode(join, FetchMode.JOIN);
		}
		// Returns null when no category has the given key.
		return (Category) criteria.uniqueResult();
	}

	public List<SystemParameter> getPublicSystemParameters(String...joins) {
		DetachedCriteria criteria = DetachedCriteria.forClass(SystemParameter.class);
		// Keeps only parameters whose key is among the PublicSystemParameters keys, CustomHolidays
		// and SystemType.
		criteria.add(Restrictions.in("key", publicSystemParamsKeys()));
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		for (String join : joins) {
			criteria.setFetchMode(join, FetchMode.JOIN);
		}
		return dao.findByCriteria(criteria);
	}

	private List<String> publicSystemParamsKeys() {
		List<String> result = new ArrayList<>();
		for (PublicSystemParameters param : PublicSystemParameters.values()) {
			result.add(param.getKey());
		}
		return result;
	}

}
