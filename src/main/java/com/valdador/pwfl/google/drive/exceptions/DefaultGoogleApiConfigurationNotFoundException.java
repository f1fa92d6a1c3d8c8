/*
 * Unchecked exception with no message or cause of its own.
 */
package com.valdador.pwfl.google.drive.exceptions;

public class DefaultGoogleApiConfigurationNotFoundException extends RuntimeException {
}
