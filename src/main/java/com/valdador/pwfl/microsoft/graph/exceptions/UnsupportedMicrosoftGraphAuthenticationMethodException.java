/*
 * A ServiceException subtype with no members of its own, so callers can catch this case on its
 * own.
 */
package com.valdador.pwfl.microsoft.graph.exceptions;

import com.valdador.pwfl.util.exception.ServiceException;

public class UnsupportedMicrosoftGraphAuthenticationMethodException extends ServiceException {

}
