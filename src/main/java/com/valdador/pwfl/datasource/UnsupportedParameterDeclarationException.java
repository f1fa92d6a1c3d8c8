/*
 * Unchecked exception carrying only a message, so throwers need not declare it.
 */
package com.valdador.pwfl.datasource;

public class UnsupportedParameterDeclarationException extends RuntimeException {

    private static final long serialVersionUID = 8482784222499970779L;

    public UnsupportedParameterDeclarationException(String msg) {
        super(msg);
    }

}
