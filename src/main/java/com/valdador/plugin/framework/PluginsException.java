package com.valdador.plugin.framework;

/**
 * Error of the plugin framework: a plugin or one of its modules is invalid or cannot be
 * loaded, enabled or disabled.
 */
public class PluginsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PluginsException(String message) {
        super(message);
    }

    public PluginsException(String message, Throwable cause) {
        super(message, cause);
    }

}
