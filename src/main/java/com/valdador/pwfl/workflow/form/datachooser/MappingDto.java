/*
 * Extends a parameter definition with a self flag, copied from the given Mapping at construction
 * and changeable afterwards through its setter.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ParameterDefinitionDto;

public class MappingDto extends ParameterDefinitionDto {

	private boolean self;
	
	public MappingDto(Mapping mapping) {
		super(mapping);
		this.self = mapping.isSelf();
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}
}
