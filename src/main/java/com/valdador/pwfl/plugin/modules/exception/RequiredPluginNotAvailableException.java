/*
 * Reports that a required plugin with a given key and version is not available, via an English
 * message and a localized-message key.
 */
package com.valdador.pwfl.plugin.modules.exception;

import com.valdador.pwfl.SystemException;

public class RequiredPluginNotAvailableException extends SystemException {

    private static final long serialVersionUID = 3882857428212907721L;

    public RequiredPluginNotAvailableException(String pluginKey, String requiredPluginVersion) {
        super("Required plugin " + pluginKey + " with version " + requiredPluginVersion + " is not available.");
        // Arguments go in order: plugin key, then required version.
        localizedMessage("required.plugin.notavailable", 
                         new Object[] { pluginKey, requiredPluginVersion });
    }

}
