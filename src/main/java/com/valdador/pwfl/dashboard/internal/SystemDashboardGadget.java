/*
 * Represents a gadget placed on a system dashboard, built from a gadget definition, a layout and
 * per-property defaults. Its identity is the string id returned by getSystemGadgetId, so the
 * numeric getId from the gadget contract is left null.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public class SystemDashboardGadget extends AbstractGadget {

    private String id;

    private String key;

    @Setter
    private SystemDashboard systemDashboard;

    private Layout layout;

    private Map<String, Property<?>> defaultProperties;

    public String getSystemGadgetId() {
        return id;
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public Dashboard getDashboard() {
        return systemDashboard;
    }

    @Override
    protected void processProperty(Property<?> property) {
        // Where a default exists for the property's name, it replaces both the value and the
        // editability. Other properties keep what the definition gave them. defaultProperties must
        // not be null here.
        Property<?> defaultProperty = defaultProperties.get(property.getName());
        if (defaultProperty != null) {
            property.setRawValue(defaultProperty.getRawValue());
            property.setEditable(defaultProperty.isEditable());
        }
    }

    public SystemDashboardGadget(String id, GadgetDefinition definition, Layout layout, Map<String, Property<?>> defaultProperties) {
        this.id = id;
        key = definition.getKey();
        // Assigned before initialize, so processProperty finds it set if it is reached during
        // initialization.
        this.defaultProperties = defaultProperties;
        initialize(definition);
        this.layout = layout;
    }

}
