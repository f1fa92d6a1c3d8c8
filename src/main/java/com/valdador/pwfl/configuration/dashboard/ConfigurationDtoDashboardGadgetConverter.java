/*
 * Converts dashboard gadgets into configuration DTOs for export. The list method passes each
 * gadget through the single-gadget method, drops the null results for skipped gadgets, and sorts
 * the rest by metadata display value. The single-gadget method converts the layout, works out the
 * plugin key, and hands property conversion to the injected property converter. It then appends
 * the properties to the display value, so the sort order covers both name and properties.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadgetProperty;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoGadgetLayout;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class that converts the {@link DashboardGadget} as a {@link ConfigurationDtoDashboardGadget}
 */
@Component
class ConfigurationDtoDashboardGadgetConverter {

    @Autowired
    private ConfigurationDtoDashboardGadgetPropertyConverter configurationDtoDashboardGadgetPropertyConverter;

    /**
     * @param gadgets to convert
     * @return converted list of {@link DashboardGadget} as a {@link ConfigurationDtoDashboardGadget}
     */
    public List<ConfigurationDtoDashboardGadget> convertToDto(List<DashboardGadget> gadgets) {
        // The sort is case-sensitive and uses the display value after the property suffix was
        // added.
        return gadgets.stream()
                .map(this::convertToDto)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    /**
     * @param gadget to convert
     * @return converted {@link DashboardGadget} as a {@link ConfigurationDtoDashboardGadget}
     */
    @Nullable
    public ConfigurationDtoDashboardGadget convertToDto(DashboardGadget gadget) {
        // Only a "name" property that exists but holds null causes a skip; gadgets with no "name"
        // property are still converted.
        if (gadget.getProperties().get("name") != null) {
            final Property nameProperty = gadget.getProperties().get("name");
            if (nameProperty.getValue() == null) {
                // Gadgets with a name property without value are skipped
                return null;
            }
        }

        // The layout converter holds no fields, so a new instance is created on each call.
        ConfigurationDtoGadgetLayout layout = new ConfigurationDtoGadgetLayoutConverter().convertToDto(gadget.getLayout());
        // An empty key makes the property converter use system mappings looked up by gadget key
        // instead of plugin mappings.
        String pluginKey = gadget.getPlugin() != null ? gadget.getPlugin().getKey() : "";
        List<ConfigurationDtoDashboardGadgetProperty> properties = configurationDtoDashboardGadgetPropertyConverter.convertToDto(pluginKey, gadget.getKey(), gadget.getProperties().values());

        ConfigurationDtoDashboardGadget dto =  new ConfigurationDtoDashboardGadget(gadget.getName(), gadget.getKey(), pluginKey, layout, properties);
        if (!dto.getProperties().getList().isEmpty()) {
            // For a display value "Chart" and two properties p1 and p2, this gives "Chart (p1,
            // p2)".
            dto.getMetadata().setDisplayValue(dto.getMetadata().getDisplayValue() + " (" + dto.getProperties().getList().stream()
                    .map(ConfigurationDtoDashboardGadgetProperty::toString)
                    .collect(Collectors.joining(", ")) + ")");
        }
        return dto;
    }
}
