/*
 * Builds a typed gadget property from one parsed property element, choosing the class by the
 * element's type string. Each builder names the property after the element and hands over its raw
 * value string unchanged.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetPropertyFactory;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.gadget.properties.BooleanProperty;
import com.valdador.plugin.dashboard.gadget.properties.NumberProperty;
import com.valdador.plugin.dashboard.gadget.properties.TextProperty;
import com.valdador.plugin.dashboard.gadget.xml.config.PropertyXml;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
public class DefaultGadgetPropertyFactory implements GadgetPropertyFactory {

    @Override
    public Property<?> createProperty(PropertyXml definition) {
        // A null definition makes Spring's Assert throw IllegalArgumentException.
        Assert.notNull(definition, "Property definition must not be null");

        String type = definition.getType();
        // The comparison ignores case, so "Number" selects the number branch. A null, empty or
        // blank type falls back to text, as does "TEXT".
        if (!StringUtils.hasText(type) || "text".equalsIgnoreCase(type)) {
            return createTextProperty(definition);
        } else if ("number".equalsIgnoreCase(type)) {
            return createNumberProperty(definition);
        } else if ("boolean".equalsIgnoreCase(type)) {
            return createBooleanProperty(definition);
        } else {
            // Any other type, for example "date", fails here, so a gadget file naming it cannot be
            // loaded.
            throw new IllegalStateException("Could not create property with type ["+type+"] - not supported");
        }

    }
    
    private TextProperty createTextProperty(PropertyXml definition) {
        TextProperty property = new TextProperty(definition.getName());
        property.setRawValue(definition.getValue());
        return property;
    }
    
    private NumberProperty createNumberProperty(PropertyXml definition) {
        NumberProperty property = new NumberProperty(definition.getName());
        property.setRawValue(definition.getValue());
        return property;
    }
    
    private BooleanProperty createBooleanProperty(PropertyXml definition) {
        BooleanProperty property = new BooleanProperty(definition.getName());
        property.setRawValue(definition.getValue());
        return property;
    }
}
