package com.valdador.pwfl.configuration.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Transfer flags of one configuration node: whether it is selected for transfer, how it is shown
 * and whether an existing element of the same key may be overwritten on import.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoMetadata {

    /**
     * Text shown for the node; converters sort by it.
     */
    private String displayValue;
    /**
     * Nodes start selected, so a tree exported as a whole imports as a whole.
     */
    private boolean selected = true;
    private boolean selectable = true;
    /**
     * False for nodes that only refer to another element (e.g. the directory of a doc class).
     */
    private boolean configObject = true;
    private boolean displayProperties = true;
    private boolean hidden;
    private boolean canBeOverride;
}
