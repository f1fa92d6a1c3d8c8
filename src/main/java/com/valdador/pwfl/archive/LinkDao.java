package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for links keyed by their Long id.
 */
public interface LinkDao extends EditableDao<Link, Long> {

	/**
	 * Reloads the link's state (and its collections) from the database.
	 */
	void refresh(Link link);
}
