package com.valdador.pwfl.configuration.dashboard;

import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadgetProperty;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationTransferSupportService;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.plugin.modules.configurationTransfer.SystemConfigurationPropertiesMapperSupport;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class that converts the {@link Property} as a {@link ConfigurationDtoDashboardGadgetProperty}
 */
@Slf4j
@Component
class ConfigurationDtoDashboardGadgetPropertyConverter {

    @Autowired
    private PluginConfigurationTransferSupportService pluginConfigurationTransferSupportService;

    @Autowired
    private SystemConfigurationPropertiesMapperSupport systemConfigurationPropertiesMapperSupport;

    /**
     * @param properties to convert
     * @param pluginId property owner id
     * @param gadgetKey value of gadget "key" property
     * @return converted list of {@link Property} as a {@link ConfigurationDtoDashboardGadgetProperty}
     */
    public List<ConfigurationDtoDashboardGadgetProperty> convertToDto(String pluginId, String gadgetKey, Collection<Property<?>> properties) {
        // The first "type" property found picks the mapping-name variant used for every property
        // of this gadget; its absence means no type segment.
        Optional<Property<?>> gadgetTypeProperty = properties.stream().filter(prop -> prop.getName().equals("type")).findFirst();
        // Mappings are looked up once per gadget and shared by all its properties.
        List<PluginConfigurationPropertiesMapping> propertiesMapping = getMappings(pluginId, gadgetKey);
        // Properties whose value is null yield no DTO and are dropped.
        return properties.stream().map(v -> convertToDto(v, gadgetKey, propertiesMapping, gadgetTypeProperty)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * @param property to convert
     * @param gadgetKey value of gadget "key" property
     * @return converted {@link Property} as a {@link ConfigurationDtoDashboardGadgetProperty}
     */
    private ConfigurationDtoDashboardGadgetProperty convertToDto(Property<?> property, String gadgetKey, List<PluginConfigurationPropertiesMapping> propertiesMapping, Optional<Property<?>> gadgetTypeProperty) {
        String value = preparePropertyValue(property, gadgetKey, propertiesMapping, gadgetTypeProperty);
        return value != null ? new ConfigurationDtoDashboardGadgetProperty(property.getName(), value) : null;
    }

    /**
     * Returns property mappings (default of different values to execute on the system) depending on whether the value comes from the plugin or the system
     * @param pluginId property owner id
     * @param gadgetId gadget/widget key
     * @return mappings to execute on the value
     */
    private List<PluginConfigurationPropertiesMapping> getMappings(String pluginId, String gadgetId) {
        // A blank plugin id, including the empty string used for gadgets without a plugin, selects
        // the system mappings keyed by gadget key.
        if (StringUtils.isNotBlank(pluginId)) {
            return pluginConfigurationTransferSupportService.getMapping(pluginId);
        } else {
            return systemConfigurationPropertiesMapperSupport.getMapping(gadgetId);
        }
    }

    /**
     * Prepares property value and returns a string value
     * @param property to convert
     * @param gadgetKey gadget key property value
     * @param propertiesMapping keys mapping to execute
     * @param gadgetTypeProperty type property of gadget to differentiate dashboard property
     * @return converted {@link Property} value (null if property value is null)
     */
    private String preparePropertyValue(Property<?> property, String gadgetKey, List<PluginConfigurationPropertiesMapping> propertiesMapping, Optional<Property<?>> gadgetTypeProperty) {
        if (property.getValue() != null) {

            String typeKey = gadgetTypeProperty.map(value -> value.getValue() != null ? value.getValue().toString() : "").orElse("");
            // With key "g1", type "chart" and property "id" this gives "g1:chart:id"; with no or
            // empty type it gives "g1:id".
            final String mappingPropertyName = gadgetKey + ":" + (typeKey.isEmpty() ? "" : typeKey + ":") + property.getName();
            for (PluginConfigurationPropertiesMapping propertyMapping : propertiesMapping) {
                // Only the first mapping whose name matches exactly is applied; later matches are
                // ignored.
                if (propertyMapping.getPropertyName().equals(mappingPropertyName)) {

                    String value = property.getValue().toString();
                    // For the "dashboard" type only the text before the first ';' is mapped, and
                    // the rest, including that ';', is kept as is: "12;x;y" with 12 mapped to 40
                    // becomes "40;x;y".
                    if ("dashboard".equals(typeKey) && value.contains(";")) {
                        int firstSeparatorIndex = value.indexOf(";");
                        String dashboardIdValue = value.substring(0, firstSeparatorIndex);
                        String otherParametersValues = value.substring(firstSeparatorIndex);
                        String mappedDashboardId = propertyMapping.getMappedValue(dashboardIdValue).orElse(dashboardIdValue);
                        return mappedDashboardId + otherParametersValues;
                    } else {
                        // When the mapping has no entry for the value, the original value is kept.
                        return propertyMapping.getMappedValue(value).orElse(value);
                    }
                }
            }
        }
        // Reached when no mapping name matches or the value is null; a null value returns null so
        // the caller drops the property.
        return property.getValue() != null ? property.getValue().toString() : null;
    }
}
