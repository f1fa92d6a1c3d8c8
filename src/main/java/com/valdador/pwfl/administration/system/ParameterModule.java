/*
 * Declares a plugin module type, registered as "parameter", in which each module instance owns one
 * system parameter named by the key attribute of its definition. On initialisation, the parameter
 * is created from the definition's category, type and value attributes, unless one with that key
 * already exists. Enabling or disabling the module then shows or hides that parameter. initModule
 * must run before enable or disable, because it sets the key they use.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.plugin.framework.ModuleFactory;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParameterModule extends ModuleSupport<Void> implements ModuleRegistrar{
	
	public static final String NAME = "parameter";
	
	@Autowired
	private SystemParameterService systemParameterService;
	/**
	 * Set in initModule and read by enable and disable; it is null until initialisation has run.
	 */
	private String parameterKey;
	
	@Override
	protected void initModule() throws PluginsException {
		ModuleDefinition definition = getDefinition();
		// Read before the try block, so the key is already known when the failure message below is
		// built.
		parameterKey = ModuleHelper.getAttribute("key", definition);
		try {
			String category = ModuleHelper.getAttribute("category", definition);
			// A missing type falls back to "text", which is upper-cased to TEXT for
			// ParameterType.valueOf. An unknown name throws and is turned into the
			// PluginsException below.
			String type = ModuleHelper.getAttribute("type", definition, "text");
			String value = ModuleHelper.getAttribute("value", definition, null);
			// An existing parameter is left as it is, so a changed value or type in the definition
			// does not overwrite the stored one.
			if (!parameterExists(parameterKey)) {
				SystemParameter parameter = new SystemParameter(new Category(category), ParameterType.valueOf(type.toUpperCase()), parameterKey);
				parameter.setRemovable(false);
				parameter.setValue(value);				
				systemParameterService.create(parameter);
			}
		} catch (Exception e) {
			throw new PluginsException("Cannot create parameter '" +parameterKey+"'.");
		}
	}
	
	private boolean parameterExists(String parameterKey){
		return systemParameterService.getParameter(parameterKey)!=null;
	}
	
	
	@Override
	public void enable(){
		setParameterVisibility(parameterKey, true);
	}

	@Override
	public void disable(){
		setParameterVisibility(parameterKey, false);
	}
	
	/**
	 * Relies on initModule having created the parameter. Passing true clears the hidden flag and
	 * passing false sets it.
	 */
	private void setParameterVisibility(String parameterKey, boolean visibility){
		SystemParameter parameter = systemParameterService.getParameter(parameterKey);
		parameter.setHidden(!visibility);
		systemParameterService.update(parameter);
	}

	@Override
	public void registerModules(ModuleFactory moduleFactory) {
		moduleFactory.registerModule(NAME, ParameterModule.class);
	}

}
