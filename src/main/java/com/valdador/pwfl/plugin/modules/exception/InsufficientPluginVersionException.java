/*
 * Reports an installed plugin older than a required version, with an English message and a
 * localized-message key carrying the same values.
 */
package com.valdador.pwfl.plugin.modules.exception;

import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.SystemException;

public class InsufficientPluginVersionException extends SystemException {

    private static final long serialVersionUID = 3882857428212907721L;

    public InsufficientPluginVersionException(Plugin plugin, String requiredPluginVersion) {
        super("Plugin " + plugin.getKey() + " has version " + plugin.getVersion() + 
                " but at least version " + requiredPluginVersion + " is required.");
        // Argument order here is plugin key, installed version, required version.
        localizedMessage("plugin.version.insufficient", 
                         new Object[] { plugin.getKey(), plugin.getVersion(), requiredPluginVersion });
    }

}
