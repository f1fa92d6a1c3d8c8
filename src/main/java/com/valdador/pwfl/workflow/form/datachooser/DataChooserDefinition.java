package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ComponentDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a data chooser: the component definition with the mappings of the records it returns
 * and whether the process designer may add mappings of his own.
 */
public class DataChooserDefinition extends ComponentDefinition {

	private final List<Mapping> mappings;
	private final boolean customMappingsEnabled;

	public DataChooserDefinition(ComponentDefinition definition, List<Mapping> mappings, boolean customMappingsEnabled) {
		super(definition);
		this.mappings = Collections.unmodifiableList(new ArrayList<>(mappings));
		this.customMappingsEnabled = customMappingsEnabled;
	}

	protected DataChooserDefinition(DataChooserDefinition definition) {
		this(definition, definition.mappings, definition.customMappingsEnabled);
	}

	public List<Mapping> getMappings() {
		return mappings;
	}

	public boolean areCustomMappingsEnabled() {
		return customMappingsEnabled;
	}
}
