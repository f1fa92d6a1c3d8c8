/*
 * Hibernate-backed repository for Link entities, registered as "linkDao", adding a refresh that
 * reloads state.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("linkDao")
public class LinkDaoImpl extends HibernateEditableDao<Link, Long>
		implements LinkDao {

	@Override
	public void refresh(Link link) {
		// Overwrites the in-memory fields of link with the current database row, discarding
		// unflushed changes.
		getSession().refresh(link);
	}
}
