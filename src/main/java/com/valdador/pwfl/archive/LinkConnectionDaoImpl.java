/*
 * Provides data access for LinkConnection entities, adding a lookup of the connections attached to
 * one document class index.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("linkConnectionDao")
public class LinkConnectionDaoImpl extends HibernateEditableDao<LinkConnection, Long> implements LinkConnectionDao {


	/**
	 * Restricts results to connections whose documentClassIndex id matches. Each name in joins is
	 * fetched eagerly in the same SQL join, so the caller chooses which associations arrive
	 * loaded.
	 */
	@Override
	public List<LinkConnection> getLinkConnectionsForDocClassIndex(Long docClassIndexId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(LinkConnection.class);
		dc.add(Restrictions.eq("documentClassIndex.id", docClassIndexId));

		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(dc);
	}


}
