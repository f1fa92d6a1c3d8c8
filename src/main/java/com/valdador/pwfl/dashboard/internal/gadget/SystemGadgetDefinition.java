/*
 * Holds one built-in gadget's definition as a bean filled through Lombok setters and read through
 * the GadgetDefinition accessors. Name and description are looked up from their LocalizedMessage
 * each time they are read. The configuration build script is returned with every "#I18N#key#"
 * token replaced by its translation, and getPlugin always gives null for these definitions.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.support.LocalizedMessage;
import com.valdador.plugin.framework.web.support.WebLink;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Setter;

import org.springframework.util.StringUtils;

public class SystemGadgetDefinition implements GadgetDefinition {

	/**
	 * Matches tokens such as "#I18N#gadget.title#"; group 1 is the key, which can contain neither
	 * '#' nor whitespace.
	 */
	private static final Pattern i18nPattern = Pattern.compile("#I18N#([^#\\s]+)#");
    private @Setter String key;
    private @Setter LocalizedMessage name;
    private @Setter LocalizedMessage description;
    private @Setter WebLink thumbnail;
    private @Setter WebLink url;
    private @Setter List<Property<?>> properties;
    private @Setter String configurationScript;
    private @Setter String thumbnailIcon;
    private @Setter boolean borderHidden;
    private @Setter Integer defaultWidth;
    private @Setter Class<GadgetPropertyValidator> validator;


	public String getKey() {
		return this.key;
	}

	public String getName() {
		// The name must be set before this is called, or a NullPointerException follows; the same
		// holds for the description below.
		return this.name.getMessage();
	}

	public String getDescription() {
		return this.description.getMessage();
	}

	public WebLink getThumbnail() {
		return this.thumbnail;
	}

	public WebLink getUrl() {
		return this.url;
	}
	
	public String getThumbnailIcon() {
		return thumbnailIcon;
	}
	
	public boolean isBorderHidden() {
		return borderHidden;
	}
	
	public Integer getDefaultWidth() {
		return defaultWidth;
	}

	/**
	 * Builds a new array on each call, so callers cannot change the stored list through it; the
	 * properties must be set first.
	 */
	public Property<?>[] getProperties() {
		return this.properties.toArray(new Property[properties.size()]);
	}

	public Plugin getPlugin() {
		return null;
	}
	
	public Class<GadgetPropertyValidator> getPropertiesValidator(){
		return this.validator;
	}

	/**
	 * If replacing the tokens throws any exception, the caller gets the raw script with its tokens
	 * left in place.
	 */
	public String getConfigurationBuildScript() {
        try {
            return replaceTranslateTokens(configurationScript);
        } catch (Exception e) {
            return configurationScript;
        }
    }

    private String replaceTranslateTokens(final String input) {
        // Null, empty or whitespace-only scripts come back unchanged, with no translation lookups.
        if (!StringUtils.hasText(input)) {
            return input;
        }
        String ret = input;
        Matcher m = i18nPattern.matcher(ret);
        // The matcher scans the original input while ret is rebuilt, and String.replace swaps
        // every copy of the token at once. For example, in "#I18N#a# x #I18N#a#" both copies are
        // replaced on the first find, and the second find replaces nothing. A null translation
        // makes replace throw, which sends the caller to its fallback.
        while (m.find()) {
            String match = m.group(0);
            String key = m.group(1);
            String translation = MessageHelper.getMessage(key);

            ret = ret.replace(match, translation);
        }

        return ret;
    }
}
