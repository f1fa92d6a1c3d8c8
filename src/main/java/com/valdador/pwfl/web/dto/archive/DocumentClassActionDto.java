/*
 * Full read view of a document-class action: the create fields plus its id and owning class, with
 * setters so values can change after building.
 */
package com.valdador.pwfl.web.dto.archive;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({ "id", "name",
		"source", "invokeForNewVersion", "type", "value", "includeClosed", "mappings", "documentClass" })))
public class DocumentClassActionDto {

	private Long id;
	private String name;
	private ActionSourceDto source;
	private Boolean invokeForNewVersion;
	private ActionTypeDto type;
	private ActionValueDto value;
	private Boolean includeClosed;
	private List<DocumentClassActionMappingDto> mappings;
	// Holds the whole owning class as a read object, whereas the update form holds only that
	// class's id.
	private ReadDocumentClassDto documentClass;

}
