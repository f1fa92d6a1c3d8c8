/*
 * Unchecked exception that carries a message key and its parameters next to the plain message, so
 * a caller can build a localized text later; Lombok generates getters for both fields.
 */
package com.valdador.pwfl.support;

import lombok.Getter;

@Getter
public class ParametrizedRuntimeException extends RuntimeException {

    /**
     * Transient, so the parameters are dropped when the exception is serialized.
     */
    private final transient Object[] parameters;
    private final String messageKey;

    public ParametrizedRuntimeException(String message, String messageKey, Object... params) {
        super(message);
        this.messageKey = messageKey;
        this.parameters = params;
    }

    public ParametrizedRuntimeException(Throwable e, String message, String messageKey, Object... params) {
        super(message, e);
        this.messageKey = messageKey;
        this.parameters = params;
    }
}
