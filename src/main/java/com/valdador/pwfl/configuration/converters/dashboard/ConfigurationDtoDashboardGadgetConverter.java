/*
 * Builds dashboard gadget DTOs from internal gadgets. For each gadget it converts the layout,
 * takes the plugin key (or an empty string when there is no plugin) and has the injected property
 * converter produce the property DTOs. When the gadget has properties, their text is appended to
 * the display value. The list overload sorts by that extended display value.
 */
package com.valdador.pwfl.configuration.converters.dashboard;

import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadgetProperty;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoGadgetLayout;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationDtoDashboardGadgetConverter {

    @Autowired
    private ConfigurationDtoDashboardGadgetPropertyConverter configurationDtoDashboardGadgetPropertyConverter;

    public List<ConfigurationDtoDashboardGadget> convertToDto(List<DashboardGadget> gadgets) {
        // Sorting runs after conversion, so the appended property text takes part in the ordering;
        // two gadgets with the same name are ordered by their properties.
        return gadgets.stream()
                .map(this::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public ConfigurationDtoDashboardGadget convertToDto(DashboardGadget gadget) {
        ConfigurationDtoGadgetLayout layout = new ConfigurationDtoGadgetLayoutConverter()
                .convertToDto(gadget.getLayout());
        // An empty plugin key makes the property converter look up system mappings by gadget key
        // instead of plugin mappings.
        String pluginKey = gadget.getPlugin() != null ? gadget.getPlugin().getKey() : "";
        List<ConfigurationDtoDashboardGadgetProperty> properties = configurationDtoDashboardGadgetPropertyConverter
                .convertToDto(pluginKey, gadget.getKey(), gadget.getProperties().values());
        ConfigurationDtoDashboardGadget dto = new ConfigurationDtoDashboardGadget(gadget.getName(),
                gadget.getKey(), pluginKey, layout, properties);

        // For example, a display value "Clock" with two properties becomes "Clock (p1, p2)", where
        // p1 and p2 are each property's `toString()`.
        if (!dto.getProperties().getList().isEmpty()) {
            dto.getMetadata().setDisplayValue(dto.getMetadata().getDisplayValue() + " " + "("
                    + dto.getProperties().getList().stream().map(ConfigurationDtoDashboardGadgetProperty::toString)
                    .collect(Collectors.joining(", "))
                    + ")");
        }
        return dto;
    }

}
