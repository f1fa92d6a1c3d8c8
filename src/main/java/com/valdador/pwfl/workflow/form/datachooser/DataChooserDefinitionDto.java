/*
 * Transfer object for a data chooser definition that adds its mappings, as MappingDto objects, and
 * its custom-mappings flag to what ComponentDefinitionDto holds. The no-argument constructor
 * leaves mappings null for setter-based filling, while the DataChooser constructor fills both
 * fields from the component.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.google.common.collect.Lists;
import com.valdador.pwfl.component.ComponentDefinitionDto;

import java.util.List;

public class DataChooserDefinitionDto extends ComponentDefinitionDto {

    private List<MappingDto> mappings;

    private boolean customMappingsEnabled;

    public DataChooserDefinitionDto() {
    }

    public DataChooserDefinitionDto(DataChooser dataChooserDefinition) {
        super(dataChooserDefinition);
        this.mappings = buildMappings(dataChooserDefinition.getMappings());
        this.customMappingsEnabled = dataChooserDefinition.areCustomMappingsEnabled();
    }

    /**
     * Creates a new list in input order, one MappingDto per Mapping; an empty input gives an empty
     * list.
     */
    public List<MappingDto> buildMappings(List<Mapping> mappings) {
        List<MappingDto> dtos = Lists.newArrayList();
        for (Mapping mapping : mappings) {
            dtos.add(new MappingDto(mapping));
        }
        return dtos;
    }

    public void setMappings(List<MappingDto> mappings) {
        this.mappings = mappings;
    }

    public List<MappingDto> getMappings() {
        return mappings;
    }

    public boolean isCustomMappingsEnabled() {
        return customMappingsEnabled;
    }

    public void setCustomMappingsEnabled(boolean customMappingsEnabled) {
        this.customMappingsEnabled = customMappingsEnabled;
    }

}
