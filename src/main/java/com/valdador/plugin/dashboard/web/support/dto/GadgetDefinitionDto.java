/*
 * Flattens a gadget definition into plain values. create copies each field once, turns web links
 * into path strings and wraps the plugin in a PluginDto. The getters then only read those copies.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.framework.web.support.WebLink;

import org.springframework.util.Assert;

public class GadgetDefinitionDto {

	private String key;
	private String name;
	private String description;
	private String url;
	private String thumbnail;
	private String thumbnailIcon;
	private boolean borderHidden;
	private PluginDto plugin;

	/**
	 * A null definition fails the assertion; a null plugin just leaves plugin null.
	 */
	public static GadgetDefinitionDto create(GadgetDefinition definition) {
		Assert.notNull(definition, "Gadget definition must not be null");
		GadgetDefinitionDto dto = new GadgetDefinitionDto();
		dto.name = definition.getName();
		dto.key = definition.getKey();
		dto.description = definition.getDescription();
		// url and thumbnail become null when the definition has no link.
		dto.url = getPath(definition.getUrl());
		dto.thumbnail = getPath(definition.getThumbnail());
		// thumbnailIcon is copied as is, unlike thumbnail, which is cut down to a path.
		dto.thumbnailIcon = definition.getThumbnailIcon();
		dto.borderHidden = definition.isBorderHidden();
		if (definition.getPlugin() != null) {
			dto.plugin = PluginDto.create(definition.getPlugin());
		}
		return dto;
	}

	/**
	 * Returns the link's path, or null when there is no link.
	 */
	private static String getPath(WebLink link) {
		if (link != null) {
			return link.getPath();
		}
		return null;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getThumbnailIcon() {
		return thumbnailIcon;
	}

	public boolean isBorderHidden() {
		return borderHidden;
	}

	public PluginDto getPlugin() {
		return plugin;
	}

}
