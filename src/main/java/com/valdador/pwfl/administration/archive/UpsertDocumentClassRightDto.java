/*
 * Mutable carrier, with Lombok getters and setters, for one document class right: a resource name,
 * a group flag, right level, permission flags, detach protection, a logical connection string and
 * a list of conditions.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;

import java.util.List;

@lombok.Setter
@lombok.Getter
public class UpsertDocumentClassRightDto {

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
	private List<CreateDocumentRightConditionDto> conditions;

}
