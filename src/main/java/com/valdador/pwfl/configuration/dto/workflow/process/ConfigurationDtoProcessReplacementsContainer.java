/*
 * A list container of replacements that adds one replacementTypeValue string for the whole list,
 * next to the entries it inherits.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process replacements container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessReplacementsContainer extends ConfigurationDtoListContainer<ConfigurationDtoProcessReplacement> {

    private String replacementTypeValue;
}
