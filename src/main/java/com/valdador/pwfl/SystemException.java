package com.valdador.pwfl;

import lombok.Getter;

/**
 * Error of the system with a plain message and, optionally, a message key and its parameters for a
 * localized rendering (the plain message is the fallback text).
 */
@Getter
public class SystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String messageKey;

    private transient Object[] parameters;

    public SystemException(String message) {
        super(message);
    }

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Sets the message key and its parameters; returns this exception, so it can be thrown at once.
     */
    public SystemException localizedMessage(String messageKey, Object... parameters) {
        this.messageKey = messageKey;
        this.parameters = parameters;
        return this;
    }
}
