package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.core.dependency.PluginDependency;

import org.springframework.core.io.Resource;

/**
 * A plugin: its descriptor, state, class loader and Spring context.
 */
public interface Plugin {

    enum PluginState {
        INSTALLED, STARTING, ACTIVE, STOPPING, STOPPED, FAILED
    }

    String getKey();

    String getName();

    String getVersion();

    PluginState getState();

    boolean isActive();

    PluginDescriptor getPluginDescriptor();

    /**
     * Spring context of the plugin; its parent is the host context.
     */
    PluginContext getContext();

    ClassLoader getClassLoader();

    /**
     * Resource of the plugin, e.g. "messages/messages.properties".
     */
    Resource getResource(String location);

    /**
     * Message of the plugin's message source in the current locale; the code when none.
     */
    String getMessage(String code);

    void registerDependency(PluginDependency dependency);

    /**
     * Why the plugin failed to start with the system; null when it did not fail.
     */
    String getSystemStartupErrorMessage();

}
