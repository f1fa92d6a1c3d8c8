/*
 * Signals that a required field has not been defined, passing the field's name as the only message
 * parameter.
 */
package com.valdador.pwfl.support;

public class ParametrizedEmptyPropertyException extends ParametrizedRuntimeException {

    public ParametrizedEmptyPropertyException(String param) {
        super("Required field has not been defined", "Nie_zdefiniowano_wymaganego_pola", param);
    }
}
