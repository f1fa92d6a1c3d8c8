/*
 * Input for changing an existing document-class action: the create fields plus the action's id and
 * the owning class's id, with setters unlike the create form; the constructor's property names
 * follow field declaration order.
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
		"source", "invokeForNewVersion", "type", "value", "includeClosed", "mappings", "documentClassId" })))
public class UpdateDocumentClassActionDto {

	private Long id;
	private String name;
	private ActionSourceDto source;
	private Boolean invokeForNewVersion;
	private ActionTypeDto type;
	private ActionValueDto value;
	private Boolean includeClosed;
	private List<DocumentClassActionMappingDto> mappings;
	private Long documentClassId;

}
