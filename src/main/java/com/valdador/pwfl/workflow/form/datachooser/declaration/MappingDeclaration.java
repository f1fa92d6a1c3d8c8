package com.valdador.pwfl.workflow.form.datachooser.declaration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One mapping of a data chooser declaration: the column (id) of the chooser's records, its name
 * and the process variable it is written to.
 */
@Getter
@AllArgsConstructor
public class MappingDeclaration {

	private final String id;
	private final String name;
	private final String variable;
	private final boolean hidden;
	private final boolean verify;
}
