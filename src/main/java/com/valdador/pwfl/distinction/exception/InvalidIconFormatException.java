/*
 * Thrown for Base64 input that is not a valid image; carries only a fixed message and key, no
 * parameters.
 */
package com.valdador.pwfl.distinction.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class InvalidIconFormatException extends ParametrizedRuntimeException {
    public InvalidIconFormatException() {
        super("Provided Base64 does not represent a valid image", "Ikona_jest_podana_w_zlym_formacie");
    }
}
