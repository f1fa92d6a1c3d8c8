/*
 * Thrown for a non-hex color; it carries no parameters, only a fixed message and key.
 */
package com.valdador.pwfl.distinction.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class InvalidColorException extends ParametrizedRuntimeException {
    public InvalidColorException() {
        super("Color does not match the hex format", "Kolor_jest_podany_w_zlym_formacie");
    }
}
