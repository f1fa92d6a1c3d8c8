package com.valdador.plugin.framework.support.processor;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host bean called for every plugin the framework starts: before its context is refreshed and
 * after its modules are enabled, and before it is stopped.
 */
public abstract class PluginProcessorSupport {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public void processBeforeInitialization(Plugin plugin) throws PluginsException {
        // No implementation
    }

    public void processAfterInitialization(Plugin plugin) throws PluginsException {
        // No implementation
    }

    public void processBeforeDestruction(Plugin plugin) throws PluginsException {
        // No implementation
    }

}
