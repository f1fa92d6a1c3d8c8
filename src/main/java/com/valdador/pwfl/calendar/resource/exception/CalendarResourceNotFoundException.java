/*
 * Unchecked exception that formats the missing id with %d and passes the fixed key and the id on
 * as parameters.
 */
package com.valdador.pwfl.calendar.resource.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class CalendarResourceNotFoundException extends ParametrizedRuntimeException {

    private static final String FORMATTED_NAME_PL = "Nie_znaleziono_zasobu_o_podanym_id";

    public CalendarResourceNotFoundException(Long id) {
        super("Resource with given id was not found: %d".formatted(id),
                FORMATTED_NAME_PL, id);
    }
}
