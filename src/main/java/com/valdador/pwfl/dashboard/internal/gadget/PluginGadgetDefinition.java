/*
 * A gadget definition built once from a plugin's parsed gadget XML by create and then only read.
 * The name and description are resolved through the plugin on each getter call. The URL and
 * thumbnail are links scoped to the plugin. The configuration build script has its #I18N#key#
 * tokens replaced with the plugin's messages each time it is read.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.CompleteKey;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.support.LocalizedMessage;
import com.valdador.plugin.framework.web.support.ScopedWebLink;
import com.valdador.plugin.framework.web.support.WebLink;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class PluginGadgetDefinition implements GadgetDefinition {
    
    /**
     * A token is "#I18N#", then one or more characters that are neither '#' nor whitespace, then
     * '#'. For example, "#I18N#gadget.title#" gives group 1 = "gadget.title".
     */
    private static final Pattern i18nPattern = Pattern.compile("#I18N#([^#\\s]+)#");
    
    private Plugin plugin;
    
    private String key;

    private LocalizedMessage name;

    private LocalizedMessage description;

    private WebLink thumbnail;

    private WebLink url;

    private List<Property<?>> properties;

    private String configurationScript;

    private Class<GadgetPropertyValidator> validator;

    private String thumbnailIcon;

    private boolean borderHidden;

    private Integer defaultWidth;

    public static PluginGadgetDefinition create(CompleteKey key, Plugin plugin, List<Property<?>> properties, 
            GadgetXml gadget) {
        
        // These checks throw IllegalArgumentException. properties is not checked here, but
        // getProperties needs it to be non-null.
        Assert.notNull(key, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(plugin, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(gadget, "[Assertion failed] - this argument is required; it must not be null");

        PluginGadgetDefinition definition = new PluginGadgetDefinition();
        definition.plugin = plugin;
        definition.key = key.getCompleteKey();
        definition.name = new LocalizedMessage(plugin, gadget.getName());
        definition.description = new LocalizedMessage(plugin, gadget.getDescription());
        definition.url = new ScopedWebLink(plugin, gadget.getUrl());
        // The thumbnail is optional, and getThumbnail returns null when the XML has none.
        if(gadget.getThumbnail() != null) {
            definition.thumbnail = new ScopedWebLink(plugin, gadget.getThumbnail());
        }
        definition.thumbnailIcon = gadget.getThumbnailIcon();
        definition.borderHidden = gadget.isBorderHidden();
        definition.defaultWidth = gadget.getDefaultWidth();
        definition.properties = properties;
        definition.configurationScript = gadget.getConfiguration().getBuildScript();

        // The validator class is loaded through the plugin's own class loader. It must implement
        // GadgetPropertyValidator, otherwise IllegalStateException is thrown. An unknown name
        // throws IllegalArgumentException. A blank name leaves the validator null.
        String validatorClass = gadget.getConfiguration().getPropertiesSet().getValidatorClass();
        if(StringUtils.hasText(validatorClass)) {
            try {
                Class<?> clazz = plugin.getClassLoader().loadClass(validatorClass);
                if(!GadgetPropertyValidator.class.isAssignableFrom(clazz)) {
                    throw new IllegalStateException("Properties validator class ["+clazz+"] "
                            + "is not superclass of ["+GadgetPropertyValidator.class+"]");
                }
                // This unchecked cast is backed by the isAssignableFrom check above.
                definition.validator = (Class<GadgetPropertyValidator>)clazz;
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Plugin properties validator class ["
                        +validatorClass+"] not found");
            }
        }

        return definition;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name.getMessage();
    }

    @Override
    public String getDescription() {
        return description.getMessage();
    }

    @Override
    public WebLink getThumbnail() {
        return this.thumbnail;
    }

    @Override
    public WebLink getUrl() {
        return url;
    }

    @Override
    public Plugin getPlugin() {
        return this.plugin;
    }

    @Override
    public Class<GadgetPropertyValidator> getPropertiesValidator() {
        return this.validator;
    }

    @Override
    public String getThumbnailIcon() {
        return thumbnailIcon;
    }

    @Override
    public boolean isBorderHidden() {
        return borderHidden;
    }

    @Override
    public Integer getDefaultWidth() {
        return defaultWidth;
    }

    @Override
    public Property<?>[] getProperties() {
        // Each call builds a new array, but the Property objects inside it are shared.
        return properties.toArray(new Property[properties.size()]);
    }

    @Override
    public String getConfigurationBuildScript() {
        // If resolving any token fails, the raw script is returned with all of its tokens left in
        // place.
        try {
            return replaceTranslateTokens(configurationScript);
        } catch (Exception e) {
            return configurationScript;
        }
    }

    
    private String replaceTranslateTokens(String input) {
        // A null or blank script is returned unchanged.
        if(!StringUtils.hasText(input)) {
            return input;
        }
        
        Matcher matcher = i18nPattern.matcher(input);
        // The matcher scans the original string, while input collects the replacements.
        // String.replace swaps every copy of a token at once, so a repeated token is later
        // replaced with itself and nothing changes. A null message makes replace throw, which
        // sends getConfigurationBuildScript to its fallback.
        while(matcher.find()) {
            String token = matcher.group(0);
            String message = plugin.getMessage(matcher.group(1));
            input = input.replace(token, message);
        }
        return input;
    }
    
}
