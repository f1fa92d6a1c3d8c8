/*
 * Reports a system version below the required minimum, in an English message and under a
 * localized-message key.
 */
package com.valdador.pwfl.plugin.modules.exception;

import com.valdador.pwfl.SystemException;

public class InsufficientSystemVersionException extends SystemException {

    private static final long serialVersionUID = 3882857428212907721L;

    public InsufficientSystemVersionException(String systemVersion, String requiredSystemVersion) {
        super("System has version " + systemVersion + 
                " but at least version " + requiredSystemVersion + " is required.");
        // Arguments go in order: current version, then required version.
        localizedMessage("system.version.insufficient", 
                         new Object[] { systemVersion, requiredSystemVersion });
    }

}
