/*
 * Declares the operations for reading and changing the rights that users and groups hold on
 * document classes, and the conditions attached to those rights.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.List;
import java.util.Set;

public interface DocumentClassProtectionService {

	List<DocumentClassRightInfo> getDocumentClassRights(Long documentClass);

	DocumentClassRightInfo getDocumentClassRight(String resource, boolean group, Long documentClass);

	/**
	 * Takes the already loaded right list together with the user's name, groups and a file id, so
	 * a caller can work out the right for one file without fetching the class rights again.
	 */
	DocumentRightType getDocumentRightForUser(DocumentClass documentClass, List<DocumentClassRightInfo> documentClassProtections, Long fileId, String userName, Set<UserGroup> userGroups);

	void addDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto upsertDocumentClassRightDto);

	void updateDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto upsertDocumentClassRightDto);

	/**
	 * Overloads differ in scope: one class right for one resource, every class right for one
	 * resource, or one protection by id.
	 */
	void deleteDocumentClassProtection(String resource, boolean group, Long id);

	void deleteDocumentClassProtectionForResource(String resource, boolean group);

	void deleteDocumentClassProtection(Long id);

	void addDocumentClassRightCondition(final Long docClassId, final CreateDocumentRightConditionDto dto);

	void deleteDocumentClassRightCondition(final Long id);

}
