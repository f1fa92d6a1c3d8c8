package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.framework.Plugin;

import lombok.Getter;

/**
 * The plugin a gadget comes from, as shown with it: key, name and version.
 */
@Getter
public class PluginDto {

	private String key;
	private String name;
	private String version;

	public static PluginDto create(Plugin plugin) {
		PluginDto dto = new PluginDto();
		dto.key = plugin.getKey();
		dto.name = plugin.getName();
		dto.version = plugin.getVersion();
		return dto;
	}

}
