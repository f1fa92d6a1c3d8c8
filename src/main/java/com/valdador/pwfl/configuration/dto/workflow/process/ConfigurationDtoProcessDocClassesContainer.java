/*
 * Holds a plain string list plus one docClassTypeValue; unlike most containers here it extends the
 * config object directly, not the list container.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process doc classes container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessDocClassesContainer extends ConfigurationDtoConfigObject {

    private List<String> list = new java.util.ArrayList<>();
    private String docClassTypeValue;
}
