/*
 * Provides data access for LinkIndex entities, adding a lookup of the indexes that belong to one
 * link.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("linkIndexDao")
public class LinkIndexDaoImpl extends HibernateEditableDao<LinkIndex, Long> implements LinkIndexDao {

	/**
	 * Filters by link id and sorts ascending by the "order" property, so the list follows that
	 * stored sequence.
	 */
	@Override
	public List<LinkIndex> findByLinkId(Long linkId) {
		DetachedCriteria dc = DetachedCriteria.forClass(LinkIndex.class);
		dc.add(Restrictions.eq("link.id", linkId));
		dc.addOrder(Order.asc("order"));

		return findByCriteria(dc);
	}


}
