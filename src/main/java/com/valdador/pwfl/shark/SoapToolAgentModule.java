/*
 * Plugin module that, while enabled, registers on SOAPToolAgent a provider building the tool agent
 * class named in the module definition. Disabling removes the provider. The class name is read in
 * initModule, so that must run before the provider is first used.
 */
package com.valdador.pwfl.shark;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import org.enhydra.shark.api.internal.toolagent.ToolAgent;
import org.enhydra.shark.toolagent.SOAPToolAgent;

public class SoapToolAgentModule extends ModuleSupport<Void> {

	public static final String NAME = "soap-tool-agent";

    private String soapToolAgentClassName;
	
	 @Override
	 protected void initModule() throws PluginsException {
		  soapToolAgentClassName = ModuleHelper.getAttribute("class", getDefinition());
	 }
	@Override
	public void enable() throws PluginsException {
		// The provider is a reference to createSoapToolAgent, so the class is loaded when the
		// provider is called, not at registration.
		SOAPToolAgent.registerImplementationProvider(this::createSoapToolAgent);
	}

	@Override
	public void disable() throws PluginsException {
		SOAPToolAgent.unregisterImplementationProvider();
	}

	/**
	 * Each call loads the class through the plugin class loader and builds a new instance with its
	 * public no-argument constructor. A class that does not implement ToolAgent is rejected with
	 * PluginsException.
	 */
	private ToolAgent createSoapToolAgent() throws Exception {
		Plugin plugin = getPlugin();
        Class<?> clazz = plugin.getClassLoader()
                            .loadClass(soapToolAgentClassName);
            if (!ToolAgent.class.isAssignableFrom(clazz)) {
                throw new PluginsException("ToolAgent class specified in \"class\" attribute must inherit from " + ToolAgent.class);
            }
            return (ToolAgent) clazz.getConstructor()
                                    .newInstance();
	}

}
