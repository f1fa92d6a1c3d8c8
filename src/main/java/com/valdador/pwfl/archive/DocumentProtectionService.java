/*
 * Declares lookups, creation and deletion of DocumentProtection entries per document class id, and
 * of DocumentClassProtection entries keyed either by resource id, group flag and class id or by a
 * DocumentClassProtectionPk. Several lookups are overloads that differ only in whether a group
 * flag is passed.
 */
package com.valdador.pwfl.archive;

import java.util.List;

public interface DocumentProtectionService {

	List<DocumentProtection> getDocumentProtectionForUser(String userId, boolean isGroup, Long docClassId);

	List<DocumentProtection> getDocumentProtectionForGroup(String groupName, Long docClassId);

	int deleteByResource(String resourceId, boolean isGroup);

	/**
	 * Reads the same kind of entry as the pk overload further down, but takes the key parts as
	 * separate arguments.
	 */
	DocumentClassProtection getDocumentClassProtection(String resourceId, boolean isGroup, Long docClassId);

	List<DocumentProtection> getDocumentProtectionForUser(String userId, Long docClassId);

	List<DocumentProtection> getDocumentProtectionForResource(String resourceId, boolean isGroup, Long docClassId);

	List<DocumentProtection> getDocumentProtection(Long docClassId);

	void deleteDocumentProtection(Long id);

	void createDocumentProtection(DocumentProtection dp);

	void createDocumentClassProtection(DocumentClassProtection dcp);

	DocumentClassProtection getDocumentClassProtection(DocumentClassProtectionPk pk);

	void deleteDocumentClassProtection(String resourceId, boolean isGroup, Long docClassId);

	void deleteDocumentClassProtection(DocumentClassProtectionPk pk);

	/**
	 * Id of the document class index whose column (idx000&lt;id&gt;) the protection's condition reads;
	 * null when it reads none.
	 */
	Long getIndexIdFromCondition(DocumentProtection documentProtection);
}
