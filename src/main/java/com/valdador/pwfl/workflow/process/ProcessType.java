package com.valdador.pwfl.workflow.process;

import lombok.Data;

/**
 * A process definition offered to users: its name and id, the package that holds it and the
 * look (icon, color, abbreviation) set for it in the process data.
 */
@Data
public class ProcessType {

	private final String name;
	private final String processDefId;
	private String description;
	private String packageId;
	private String icon;
	private String iconColor;
	private String abbreviation;
	private String translatedAbbreviation;
}
