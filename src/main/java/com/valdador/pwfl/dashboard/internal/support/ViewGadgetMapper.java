/*
 * Turns a UserSearchViewTable row into one PluginConfigurationPropertiesMap entry whose key is the
 * view id as a string.
 */
package com.valdador.pwfl.dashboard.internal.support;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;

import org.springframework.stereotype.Component;

@Component
public class ViewGadgetMapper {
	
	/**
	 * The value joins view name and user name with PROPERTY_VALUE_SEPARATOR between them; a null
	 * id throws on toString.
	 */
	public PluginConfigurationPropertiesMap getMappedUserSearchView(UserSearchViewTable view) {
		return new PluginConfigurationPropertiesMap(
			view.getId().toString(), getMappedValue(view.getViewName(), view.getUserName())
		);
	}
	
	private String getMappedValue(String name, String username) {
		return name + PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR + username;
	}

}
