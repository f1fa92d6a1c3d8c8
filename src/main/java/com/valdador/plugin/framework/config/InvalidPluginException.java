/*
 * Unchecked, being a PluginsException, so handlers that catch PluginsException also receive
 * invalid plugin or module definitions.
 */
package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.PluginsException;

/**
 * A plugin or module definition is not valid.
 */
public class InvalidPluginException extends PluginsException {

    private static final long serialVersionUID = 1L;

    public InvalidPluginException(String message) {
        super(message);
    }

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }

}
