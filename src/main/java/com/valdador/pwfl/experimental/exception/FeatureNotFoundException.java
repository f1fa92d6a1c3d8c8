/*
 * Unchecked error thrown by Experimental.setFeatureValue for an unknown feature key.
 */
package com.valdador.pwfl.experimental.exception;

public class FeatureNotFoundException extends RuntimeException {

    public FeatureNotFoundException(String message) {
        super(message);
    }
}
