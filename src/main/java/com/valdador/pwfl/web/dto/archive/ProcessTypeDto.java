package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

/**
 * A process type as the lists of activities offer it for filtering: names and descriptions as
 * defined and translated, the package and process definition ids, abbreviation and icon color.
 */
@Getter
@Builder
public class ProcessTypeDto {

	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private String packageId;
	private String processDefId;
	private String abbreviation;
	private String color;
}
