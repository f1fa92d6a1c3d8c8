package com.valdador.pwfl.xpdl.exception;

import com.valdador.pwfl.xpdl.util.ValidationErrorLevel;

import lombok.Getter;
import lombok.Setter;

/**
 * An XPDL package failed validation. Besides the message it tells where the error lies (level and
 * the ids of the process, activity, application, transition, variable or table concerned) and the
 * message bundle key of its translated text.
 */
@Getter
@Setter
public class XpdlPackageValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private ValidationErrorLevel errorLevel;
    private String messageBundleKey;
    private String processDefId;
    private String activityDefId;
    private String applicationName;
    private String transitionId;
    private String variableId;
    private String tableId;

    public XpdlPackageValidationException(String message) {
        super(message);
    }
}
