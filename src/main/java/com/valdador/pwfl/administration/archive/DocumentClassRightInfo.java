/*
 * Mutable view of one user's or group's rights on a document class, combining the right level, the
 * permission flags, the detach setting and the list of conditions joined by a logical connection.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocumentClassRightInfo {
    private Long docClassId;
    private String resourceName;
    private boolean group;
    private DocumentClassRightType rightLevel;
    private boolean canAddDocumentInArchive;
    private boolean canAddDocumentInProcess;
    private boolean canPrint;
    private boolean canShowAllDocuments;
    private boolean canShowByLink;
    private DocumentDetachProtectionTypes documentDetachType;
    private String logicalConnection;
    private List<DocumentRightConditionDto> conditions;
    private boolean editable;
    /**
     * After this constructor the permission flags and editable are false and conditions is null
     * until set, so callers must check for null before iterating it.
     */
    public DocumentClassRightInfo(Long docClassId, String resourceName, boolean group) {
    	this.docClassId = docClassId;
		this.resourceName = resourceName;
		this.group = group;

		// A null level means no level has been assigned yet.
		this.rightLevel = null;
		// Detach type and logical connection start from the same defaults that
		// DocumentClassProtection uses.
		this.documentDetachType = DocumentDetachProtectionTypes.DEFAULT;
		this.logicalConnection = DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION;
	}

}
