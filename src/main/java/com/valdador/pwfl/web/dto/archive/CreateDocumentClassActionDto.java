/*
 * Input for creating a document-class action: no id, owning class or setters, so fields are set
 * through the builder or the constructor, whose ConstructorProperties names must follow field
 * declaration order.
 */
package com.valdador.pwfl.web.dto.archive;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({ "name", "source",
		"invokeForNewVersion", "type", "value", "includeClosed", "mappings" })))
public class CreateDocumentClassActionDto {

	private String name;
	private ActionSourceDto source;
	private Boolean invokeForNewVersion;
	private ActionTypeDto type;
	private ActionValueDto value;
	private Boolean includeClosed;
	private List<DocumentClassActionMappingDto> mappings;

}
