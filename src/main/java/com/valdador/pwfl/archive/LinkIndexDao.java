package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * DAO for link indexes keyed by their Long id.
 */
public interface LinkIndexDao extends EditableDao<LinkIndex, Long> {

	List<LinkIndex> findByLinkId(Long linkId);
}
