package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * DAO for the logical connections of the read conditions, keyed by document class, group flag
 * and resource.
 */
public interface DocumentClassProtectionDao extends EditableDao<DocumentClassProtection, DocumentClassProtectionPk> {

	List<DocumentClassProtection> getByResource(String resourceId, boolean isGroup);
}
