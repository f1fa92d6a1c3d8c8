package com.valdador.pwfl.configuration.plugins.mapper;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The value maps of one property (named "gadgetKey:property" or "gadgetKey:type:property").
 */
@Getter
@AllArgsConstructor
public class PluginConfigurationPropertiesMapping {

    private final String propertyName;
    private final List<PluginConfigurationPropertiesMap> values;

    /**
     * Export: the unique value of the object with the given local value.
     */
    public Optional<String> getMappedValue(String baseValue) {
        return values.stream()
                .filter(map -> Objects.equals(map.getBaseValue(), baseValue))
                .map(PluginConfigurationPropertiesMap::getNewUniqueValue)
                .findFirst();
    }

    /**
     * Import: the local value of the object with the given unique value.
     */
    public Optional<String> getBaseValue(String newUniqueValue) {
        return values.stream()
                .filter(map -> Objects.equals(map.getNewUniqueValue(), newUniqueValue))
                .map(PluginConfigurationPropertiesMap::getBaseValue)
                .findFirst();
    }
}
