/*
 * Turns a saved user search view into a plugin configuration entry keyed by the view id as a
 * string, with a value that joins the view name and owner name using the map's separator constant.
 */
package com.valdador.pwfl.dashboard.internal.gadget.favourites;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;

import org.springframework.stereotype.Component;

@Component
public class TileGadgetMapper {

	public PluginConfigurationPropertiesMap getMappedUserSearchView(UserSearchViewTable view) {
		// view.getId() must be non-null, since toString is called on it directly.
		return new PluginConfigurationPropertiesMap(view.getId().toString(), getMappedValue(view.getViewName(), view.getUserName()));
	}
	
	private String getMappedValue(String viewName, String username) {
		return viewName + PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR + username;
	}
	
}
