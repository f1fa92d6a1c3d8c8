/*
 * Unchecked exception for a resource already used in the requested period; the resource name goes
 * into the message and is passed as the key's single parameter.
 */
package com.valdador.pwfl.calendar.resource.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class CalendarResourceOccupiedException extends ParametrizedRuntimeException {

    private static final String FORMATTED_NAME_PL = "Zasob_jest_juz_wykorzystywany_w_danym_okresie";

    public CalendarResourceOccupiedException(String resourceName) {
        super("Resource is already being used in the given period: %s".formatted(resourceName),
                FORMATTED_NAME_PL, resourceName);
    }
}
