package com.valdador.plugin.framework.support;

import com.valdador.plugin.framework.PluginContext;

/**
 * Module that adds beans to its plugin's context before the context is refreshed.
 */
public interface PluginContextBuilder {

    void buildContext(PluginContext pluginContext);

}
