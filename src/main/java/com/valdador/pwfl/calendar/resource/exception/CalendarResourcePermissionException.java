/*
 * Unchecked exception that passes only the fixed key with no parameter, since its message names no
 * resource or user.
 */
package com.valdador.pwfl.calendar.resource.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class CalendarResourcePermissionException extends ParametrizedRuntimeException {

    private static final String FORMATTED_NAME_PL = "Uzytkownik_nie_ma_uprawnien_do_podanego_zasobu";

    public CalendarResourcePermissionException() {
        super("User does not have permissions for the specified resource",
                FORMATTED_NAME_PL);
    }

}
