/*
 * Turns gadget properties into DTO strings and rewrites their values through
 * configuration-transfer mappings. The mapping list comes from the plugin support service when a
 * plugin id is present, and from the system mapper support keyed by gadget key otherwise. Each
 * property is looked up under a composite name built from the gadget key, the optional value of
 * the gadget's "type" property and the property name. The first mapping with that name supplies
 * the replacement value. Properties whose value is null produce no DTO.
 */
package com.valdador.pwfl.configuration.converters.dashboard;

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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationDtoDashboardGadgetPropertyConverter {

    private final static Logger log = LoggerFactory.getLogger(ConfigurationDtoDashboardGadgetPropertyConverter.class);

    @Autowired
    private PluginConfigurationTransferSupportService pluginConfigurationTransferSupportService;

    @Autowired
    private SystemConfigurationPropertiesMapperSupport systemConfigurationPropertiesMapperSupport;

    public List<ConfigurationDtoDashboardGadgetProperty> convertToDto(String pluginId, String gadgetKey,
                                                                      Collection<Property<?>> properties) {
        // The "type" property is found once for the whole collection because its value is part of
        // every other property's mapping name, itself included.
        Optional<Property<?>> gadgetTypeProperty = properties.stream()
                .filter(prop -> prop.getName().equals("type"))
                .findFirst();

        // Mappings are fetched once per gadget and reused for every property.
        List<PluginConfigurationPropertiesMapping> propertiesMapping = getMappings(pluginId, gadgetKey);

        return properties
                .stream()
                .map(v -> convertToDto(v, gadgetKey, propertiesMapping, gadgetTypeProperty))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private ConfigurationDtoDashboardGadgetProperty convertToDto(Property<?> property, String gadgetKey,
                                                                 List<PluginConfigurationPropertiesMapping> propertiesMapping,
                                                                 Optional<Property<?>> gadgetTypeProperty) {
        String value = preparePropertyValue(property, gadgetKey, propertiesMapping, gadgetTypeProperty);
        return value != null ? new ConfigurationDtoDashboardGadgetProperty(property.getName(), value) : null;
    }

    private List<PluginConfigurationPropertiesMapping> getMappings(String pluginId, String gadgetId) {
        // `isNotBlank` treats null, empty and whitespace-only ids alike, so any of them falls back
        // to the gadget-key lookup.
        if (StringUtils.isNotBlank(pluginId)) {
            return pluginConfigurationTransferSupportService.getMapping(pluginId);
        } else {
            return systemConfigurationPropertiesMapperSupport.getMapping(gadgetId);
        }
    }

    private String preparePropertyValue(Property<?> property, String gadgetKey,
                                        List<PluginConfigurationPropertiesMapping> propertiesMapping,
                                        Optional<Property<?>> gadgetTypeProperty) {
        if (property.getValue() != null) {
            // A "type" property with a null value is treated as if there were no type.
            String typeKey = gadgetTypeProperty.filter(typeProperty -> typeProperty.getValue() != null)
                    .map(typeProperty -> typeProperty.getValue().toString()).orElse("");
            // For example, gadget "g1" with type "dashboard" and property "id" gives
            // "g1:dashboard:id", and without a type it gives "g1:id".
            String mappingPropertyName = gadgetKey + ":" + (typeKey.isEmpty() ? "" : typeKey + ":") + property.getName();
            // Only the first mapping whose name matches is used; when none matches, the loop ends
            // and the value is returned unchanged.
            for (PluginConfigurationPropertiesMapping propertyMapping : propertiesMapping) {
                if (propertyMapping.getPropertyName().equals(mappingPropertyName)) {
                    String value = property.getValue().toString();
                    // Only the part before the first ";" is mapped, for example "12;a;b" with "12"
                    // mapped to "40" gives "40;a;b". The second substring keeps the separator.
                    if ("dashboard".equals(typeKey) && value.contains(";")) {
                        int firstSeparatorIndex = value.indexOf(";");
                        String dashboardIdValue = value.substring(0, firstSeparatorIndex);
                        String otherParametersValues = value.substring(firstSeparatorIndex);
                        String mappedDashboardId = propertyMapping.getMappedValue(dashboardIdValue)
                                .orElse(dashboardIdValue);
                        return mappedDashboardId + otherParametersValues;
                    } else {
                        // When the mapping has no entry for this value, the original value is
                        // kept.
                        return propertyMapping.getMappedValue(value).orElse(value);
                    }
                }
            }
        }
        // Reached when the value is null, which yields null, or when no mapping matched, which
        // yields the value as text.
        return property.getValue() != null ? property.getValue().toString() : null;
    }

}
