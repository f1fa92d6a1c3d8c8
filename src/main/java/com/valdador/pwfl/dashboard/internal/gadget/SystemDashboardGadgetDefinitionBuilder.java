/*
 * A fluent builder for SystemDashboardGadget: each setter stores its argument and returns the
 * builder, and build passes id, gadget definition, layout and default properties to the
 * constructor. Layout starts as a new Layout and the defaults start as an empty map.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;

import java.util.HashMap;
import java.util.Map;

/**
 * @see SystemDashboardGadget
 */
public class SystemDashboardGadgetDefinitionBuilder {

    private String id;
    private GadgetDefinition gadgetDefinition;
    private Layout layout;
    private Map<String, Property<?>> defaultProperties;

    public SystemDashboardGadgetDefinitionBuilder() {
        layout = new Layout();
        this.defaultProperties = new HashMap<>();
    }

    public SystemDashboardGadgetDefinitionBuilder id(String id) {
        this.id = id;
        return this;
    }

    public SystemDashboardGadgetDefinitionBuilder gadgetDefinition(GadgetDefinition gadgetDefinition) {
        this.gadgetDefinition = gadgetDefinition;
        return this;
    }

    /**
     * A null argument is stored as is and replaces the default Layout.
     */
    public SystemDashboardGadgetDefinitionBuilder layout(Layout layout) {
        this.layout = layout;
        return this;
    }

    public SystemDashboardGadgetDefinitionBuilder defaultProperty(Property<?> property) {
        // Properties are keyed by name, so a later property with the same name replaces the
        // earlier one.
        this.defaultProperties.put(property.getName(), property);
        return this;
    }

    /**
     * Replaces the whole map and discards earlier defaultProperty calls. Later defaultProperty
     * calls write into the map passed in here.
     */
    public SystemDashboardGadgetDefinitionBuilder defaultProperties(Map<String, Property<?>> defaultProperties) {
        this.defaultProperties = defaultProperties;
        return this;
    }

    /**
     * Nothing is validated, so unset id or gadgetDefinition reach the constructor as null.
     * Repeated builds share the same map instance.
     */
    public SystemDashboardGadget build() {
        return new SystemDashboardGadget(id, gadgetDefinition, layout, defaultProperties);
    }


}
