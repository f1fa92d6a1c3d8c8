/*
 * A plugin module that publishes one gadget. initModule reads the resource location and the
 * module's conditions. enable parses and validates the XML at that location, builds read-only
 * properties, wraps everything in a PluginGadgetDefinition and registers it unless MigratedGadget
 * lists its key. disable undoes the registration. Both enable and disable clear the whole user
 * system dashboard cache, and getObject hides the definition while any condition is unfulfilled.
 * Calls must come in the order initModule, then enable, then disable or getObject.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.GadgetPropertyFactory;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.gadget.xml.GadgetDefinitionParser;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXmlValidator;
import com.valdador.plugin.dashboard.gadget.xml.config.PropertyXml;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.Condition;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.dashboard.util.PropertiesUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;

public class GadgetModule extends ModuleSupport<GadgetDefinition> {

    public static final String NAME = "gadget";

    @Autowired
    private GadgetDefinitionParser parser;

    @Autowired
    private GadgetDefinitionRegistry registry;

    @Autowired
    private MigratedGadget migratedGadget;
    
    /**
     * Taken from the module's "definition" attribute and used by enable as the plugin resource
     * path.
     */
    private String location;

    private List<Condition> conditions;

    /**
     * Set by enable. For a non-migrated gadget it is cleared again by disable.
     */
    private GadgetDefinition definition;

    @Autowired
    private GadgetPropertyFactory propertyFactory;

    @Autowired
    private UserSystemDashboardCache userSystemDashboardCache;

    protected void initModule() throws PluginsException {
        location = ModuleHelper.getAttribute("definition", getDefinition());
        conditions = ModuleHelper.getConditions(getPlugin(), getDefinition());
    }

    public void enable() throws PluginsException {
        GadgetXml xml;

        try {
            // Any parse failure, including a missing resource, is rethrown as PluginsException
            // naming the location.
            xml = parser.parse(getPlugin(), getPlugin().getResource(location));
        } catch (Exception e) {
            throw new PluginsException("Could not parse gadget definiion from file [" + location + "]", e);
        }

        validateGadgetXml(xml);

        List<Property<?>> properties = new ArrayList<Property<?>>();

        // An unsupported property type makes the factory throw IllegalStateException. That
        // exception is not wrapped, so it leaves enable as is.
        for (PropertyXml property : xml.getConfiguration().getPropertiesSet().getProperties()) {
            Property<?> prop = propertyFactory.createProperty(property);
            // Each property is wrapped as unmodifiable before being shared through the definition.
            properties.add(PropertiesUtils.unmodifiableProperty(prop));
        }

        definition = PluginGadgetDefinition.create(getKey(), getPlugin(), properties, xml);
        // Migrated keys are still built and kept in the definition field, but they never enter the
        // registry.
        if (!migratedGadget.contains(definition.getKey())) {
            registry.register(definition);
        }
        // Clears every entry, so each user's system dashboards are reloaded on the next get after
        // the gadget set changes.
        userSystemDashboardCache.invalidateAll();
    }

    private void validateGadgetXml(GadgetXml gadgetXml) {
        GadgetXmlValidator validator = new GadgetXmlValidator();
        Errors errors = new BeanPropertyBindingResult(gadgetXml, "gadget");
        validator.validate(gadgetXml, errors);
        
        if (errors.hasErrors()) {
            PluginContext context = getPlugin().getContext();
            StringBuilder builder = new StringBuilder();
            for (ObjectError error : errors.getAllErrors()) {
                // Each error is resolved through the plugin context, cast to MessageSource, in the
                // current thread's locale. The messages are joined with ", ", which leaves a
                // trailing separator.
                builder.append(((MessageSource) context).getMessage(error, LocaleContextHolder.getLocale())).append(", ");
            }
            throw new PluginsException("Gadget definition ["+getKey()+"] is invalid. "
                    + "Validation errors: ["+builder.toString()+"]");
        }            
    }

    public void disable() throws PluginsException {
        // definition must already be set by enable. For migrated keys the field is kept, since
        // nothing was registered.
        if (!migratedGadget.contains(definition.getKey())) {
            registry.unregister(definition.getKey());
            definition = null;
        }
        userSystemDashboardCache.invalidateAll();
    }

    @Override
    public GadgetDefinition getObject() {
        // The conditions are checked on every call. With no conditions, the definition is always
        // returned.
        for (Condition condition : conditions) {
            if (!condition.isFulfilled()) {
                return null;
            }
        }
        return definition;
    }

}
