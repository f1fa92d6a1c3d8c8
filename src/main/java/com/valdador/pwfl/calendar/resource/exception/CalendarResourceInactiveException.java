/*
 * Unchecked exception that hands ParametrizedRuntimeException an English message, a fixed
 * underscore-separated key and the inactive resource names as one parameter.
 */
package com.valdador.pwfl.calendar.resource.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

import java.util.List;
import java.util.stream.Collectors;

public class CalendarResourceInactiveException extends ParametrizedRuntimeException {

    private static final String FORMATTED_NAME_PL = "Podane_zasoby_sa_nieaktywne";

    public CalendarResourceInactiveException(String resourceName) {
        super("Given resources are inactive: %s".formatted(resourceName),
                FORMATTED_NAME_PL, resourceName);
    }

    /**
     * Joins the names with ", " twice, once for the message and once as the parameter, so
     * ["A","B"] gives "A, B" in both; an empty list gives an empty string.
     */
    public CalendarResourceInactiveException(List<String> resourceNames) {
        super("Given resources are inactive: %s".formatted(resourceNames.stream().collect(Collectors.joining(", "))),
                FORMATTED_NAME_PL, resourceNames.stream().collect(Collectors.joining(", ")));
    }
}
