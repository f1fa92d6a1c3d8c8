package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * DAO for connections of link indexes to document class indexes, keyed by their Long id.
 */
public interface LinkConnectionDao extends EditableDao<LinkConnection, Long> {

	List<LinkConnection> getLinkConnectionsForDocClassIndex(Long docClassIndexId, String... joins);
}
