package com.valdador.pwfl.configuration.plugins.mapper;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Pairs a value that is local to one system (e.g. the id of a view) with a value that names the
 * same object in every system (e.g. "name|owner"), so a property can travel between systems.
 */
@Getter
@AllArgsConstructor
public class PluginConfigurationPropertiesMap {

    /**
     * Separates the parts of a unique value, e.g. view name and owner ("orders#jan"). Callers both
     * join with it and split on it as a regex, so it has no regex meaning.
     */
    public static final String PROPERTY_VALUE_SEPARATOR = "#";

    private final String baseValue;
    private final String newUniqueValue;
}
