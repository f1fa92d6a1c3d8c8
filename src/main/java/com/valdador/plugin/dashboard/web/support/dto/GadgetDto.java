/*
 * Builds gadget view objects from the two gadget kinds shown here, choosing the builder by runtime
 * type. Both builders always fill id, key, layout and availability. They fill name, description,
 * thumbnail, url, script, plugin, border, width and properties only when the gadget is available.
 * An unavailable gadget therefore leaves those fields null, with properties null rather than
 * empty. Any other Gadget type is rejected with IllegalArgumentException.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.util.Assert;

@Getter
@NoArgsConstructor
public class GadgetDto {

	private String id;
	private String name;
	private String key;
	private String description;
	private String thumbnail;
	private String url;
	private boolean available;
	private Layout layout;
	private String configurationScript;
	private PluginDto plugin;
	private Map<String, PropertyDto> properties;
	private boolean borderHidden;
	private boolean system;
	private Integer defaultWidth;

	public static GadgetDto create(Gadget gadget) {

		// A gadget that passes both checks takes the system path because this check comes first. A
		// null gadget fails both checks and ends in IllegalArgumentException rather than the
		// assertion.
		if (gadget instanceof SystemDashboardGadget) {
			return create((SystemDashboardGadget) gadget);
		}
		if (gadget instanceof DashboardGadget) {
			return create((DashboardGadget) gadget);
		}
		throw new IllegalArgumentException();
	}

	public static GadgetDto create(SystemDashboardGadget gadget) {
		Assert.notNull(gadget, "[Assertion failed] - this argument is required; it must not be null");
		GadgetDto dto = new GadgetDto();
		// The id comes from the system gadget id string, and only this builder sets system to
		// true.
		dto.id = gadget.getSystemGadgetId();
		dto.key = gadget.getKey();
		dto.layout = gadget.getLayout();
		dto.available = gadget.isAvailable();
		dto.system = true;

		if (dto.available) {
			dto.name = gadget.getName();
			dto.description = gadget.getDescription();
			dto.thumbnail = gadget.getThumbnail();
			dto.url = gadget.getUrl();
			dto.configurationScript = gadget.getConfigurationScript();

			if (gadget.getPlugin() != null) {
				dto.plugin = PluginDto.create(gadget.getPlugin());
			}

			dto.borderHidden = gadget.isBorderHidden();
			dto.defaultWidth = gadget.getDefaultWidth();

			// Properties are keyed by each property's name; if two share a name, the later one in
			// iteration order replaces the earlier.
			dto.properties = new HashMap<>();
			for (Property<?> property : gadget.getProperties().values()) {
				dto.properties.put(property.getName(), PropertyDto.create(property));
			}
		}

		return dto;

	}

	public static GadgetDto create(DashboardGadget gadget) {
		Assert.notNull(gadget, "[Assertion failed] - this argument is required; it must not be null");
		GadgetDto dto = new GadgetDto();
		// getId() must not be null here, because toString on it would throw; system stays false
		// for these gadgets.
		dto.id = gadget.getId().toString();
		dto.key = gadget.getKey();
		dto.layout = gadget.getLayout();
		dto.available = gadget.isAvailable();

		if (dto.available) {
			dto.name = gadget.getName();
			dto.description = gadget.getDescription();
			dto.thumbnail = gadget.getThumbnail();
			dto.url = gadget.getUrl();
			dto.configurationScript = gadget.getConfigurationScript();

			if (gadget.getPlugin() != null) {
				dto.plugin = PluginDto.create(gadget.getPlugin());
			}

			dto.borderHidden = gadget.isBorderHidden();
			dto.defaultWidth = gadget.getDefaultWidth();

			dto.properties = new HashMap<>();
			for (Property<?> property : gadget.getProperties().values()) {
				dto.properties.put(property.getName(), PropertyDto.create(property));
			}
		}

		return dto;
	}

}
