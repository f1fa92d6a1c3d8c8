/*
 * Copies a gadget layout's position, size and collapsed flag into a DTO.
 */
package com.valdador.pwfl.configuration.converters.dashboard;

import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoGadgetLayout;

public class ConfigurationDtoGadgetLayoutConverter {

    public ConfigurationDtoGadgetLayout convertToDto(Layout layout) {
        // The constructor arguments start with `positionY` and put `positionX` fourth, so any
        // change must keep this order matched to the DTO constructor.
        return new ConfigurationDtoGadgetLayout(layout.getPositionY(), layout.getWidth(), layout.getHeight(),
            layout.getPositionX(), layout.isCollapsed());
    }

}
