package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.google.common.collect.Maps;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

import java.util.Map;

public class DataChooserDeclaration extends ComponentDeclaration {

	private Map<String, MappingDeclaration> mappings;
	private AutoMappingConfig autoMapping;
	private boolean fromVariableSet;
	private Integer rowNumber;

	public DataChooserDeclaration(String id) {
		super(id);
		// A linked map keeps mappings in declaration order until setMappings replaces it.
		this.mappings = Maps.newLinkedHashMap();
		this.fromVariableSet = false;
	}

	public void setMappings(Map<String, MappingDeclaration> mappings) {
		this.mappings = mappings;
	}

	public Map<String, MappingDeclaration> getMappings() {
		return mappings;
	}

	public MappingDeclaration getMapping(String mappingId) {
		return mappings.get(mappingId);
	}

	public void setAutoMapping(AutoMappingConfig autoMapping) {
		this.autoMapping = autoMapping;
	}

	public AutoMappingConfig getAutoMapping() {
		return autoMapping;
	}

	public boolean isFromVariableSet() {
		return fromVariableSet;
	}

	/**
	 * Once called, the flag stays true because nothing resets it. rowNumber may be null.
	 */
	public void fromVariableSet(Integer rowNumber) {
		this.fromVariableSet = true;
		this.rowNumber = rowNumber;
	}

	public Integer getRowNumber() {
		return rowNumber;
	}

}
