package com.valdador.pwfl.configuration.dashboard;

import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoGadgetLayout;

/**
 * A class that converts the {@link Layout} as a {@link ConfigurationDtoGadgetLayout}
 */
class ConfigurationDtoGadgetLayoutConverter {

    /**
     * @param layout to convert
     * @return converted {@link Layout} as a {@link ConfigurationDtoGadgetLayout}
     */
    public ConfigurationDtoGadgetLayout convertToDto(Layout layout) {
        // The constructor takes the Y position first and the X position fourth, so this argument
        // order must match it and not the field names.
        return new ConfigurationDtoGadgetLayout(layout.getPositionY(), layout.getWidth(), layout.getHeight(), layout.getPositionX(), layout.isCollapsed());
    }
}
