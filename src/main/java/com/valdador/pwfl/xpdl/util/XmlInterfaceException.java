/*
 * Unchecked exception carrying a message and, optionally, the underlying cause.
 */
package com.valdador.pwfl.xpdl.util;

public class XmlInterfaceException extends RuntimeException {

    public XmlInterfaceException(String message) {
        super(message);
    }

    public XmlInterfaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
