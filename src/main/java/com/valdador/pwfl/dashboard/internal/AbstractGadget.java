/*
 * Base gadget that reads its descriptive data from a GadgetDefinition and holds its own property
 * objects taken from that definition. Subclasses call initialize with a definition, which copies
 * each property, lets the subclass adjust it through processProperty, and stores it by name. Until
 * initialize has run the gadget is unavailable, and the accessors that read the definition or the
 * properties call checkAvailable and throw IllegalStateException.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.dashboard.util.NullSafeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class AbstractGadget implements Gadget {

    private static final Logger logger = LoggerFactory.getLogger(AbstractGadget.class);

    private GadgetDefinition gadgetDefinition;
    /**
     * Keyed by property name; a later property with the same name replaces an earlier one.
     */
    private Map<String, Property<?>> properties = new HashMap<>();

    protected void initialize(GadgetDefinition definition) {
        Assert.notNull(definition, "Gadget definition must not be null");
        this.gadgetDefinition = definition;

        String key = definition.getKey();
        logger.debug("Initializing gadget with key [{}]", key);

        for (Property<?> property : gadgetDefinition.getProperties()) {
            // processProperty receives the result of copy(), not the definition's own property
            // object.
            Property<?> merged = property.copy();
            try {
                // A failure is logged and the property is still stored, so one bad value does not
                // stop the remaining properties from loading.
                processProperty(merged);
            } catch (Exception e) {
                logger.warn("Could not process gadget property [{}]", merged.getName(), e);
            }

            this.properties.put(merged.getName(), merged);
        }
    }

    /**
     * Called once per property during initialize, before the property is stored; anything it
     * throws is logged, not propagated.
     */
    protected abstract void processProperty(Property<?> property);

    @Override
    public boolean isAvailable() {
        // Only initialize sets the definition, so a gadget whose definition was never found stays
        // unavailable.
        return gadgetDefinition != null;
    }

    @Override
    public Plugin getPlugin() {
        checkAvailable();
        return gadgetDefinition.getPlugin();
    }

    @Override
    public String getName() {
        checkAvailable();
        return gadgetDefinition.getName();
    }

    @Override
    public String getDescription() {
        checkAvailable();
        return gadgetDefinition.getDescription();
    }

    @Override
    public String getThumbnail() {
        checkAvailable();
        return NullSafeUtils.getWebLinkPath(gadgetDefinition.getThumbnail());
    }

    @Override
    public String getUrl() {
        checkAvailable();
        return NullSafeUtils.getWebLinkPath(gadgetDefinition.getUrl());
    }

    @Override
    public String getConfigurationScript() {
        checkAvailable();
        return gadgetDefinition.getConfigurationBuildScript();
    }

    @Override
    public Class<GadgetPropertyValidator> getPropertyValidatorClass() {
        checkAvailable();
        return gadgetDefinition.getPropertiesValidator();
    }

    @Override
    public Map<String, Property<?>> getProperties() {
        checkAvailable();
        // A read-only view: callers cannot add or remove entries, but the Property objects in it
        // are the gadget's own.
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public Property<?> getProperty(String name) {
        checkAvailable();
        // A null or blank name fails here with IllegalArgumentException before the lookup.
        Assert.hasText(name, "Property name must not be empty");
        Property<?> property = properties.get(name);
        if (property == null) {
            throw new IllegalArgumentException("Property with name [" + name + "] not found");
        }
        return property;
    }

    @Override
    public <T extends Property<?>> T getProperty(String name, Class<T> type) {
        checkAvailable();
        Assert.notNull(type, "Property type must not be null");
        Property<?> property = getProperty(name);
        if (!type.isInstance(property)) {
            throw new IllegalStateException("Property [" + name + "] is not instance of [" + type.getName() + "]");
        }
        // The isInstance check above ensures this cast succeeds.
        return (T) property;
    }

    private void checkAvailable() {
        if (!isAvailable()) {
            // The message uses getKey, which does not read the definition, so it can still name
            // the gadget.
            throw new IllegalStateException(
                    "Gadget [" + getKey() + "] is not available - plugin or gadget not found");
        }
    }

    @Override
    public boolean isBorderHidden() {
        checkAvailable();
        return gadgetDefinition.isBorderHidden();
    }

    @Override
    public Integer getDefaultWidth() {
        checkAvailable();
        return gadgetDefinition.getDefaultWidth();
    }

    /**
     * Replaces the map read by getProperties and getProperty; initialize adds into whichever map
     * is current when it runs.
     */
    protected void setProperties(Map<String, Property<?>> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
