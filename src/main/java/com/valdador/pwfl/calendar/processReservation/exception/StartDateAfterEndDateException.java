/*
 * Runtime exception, taking no arguments, for an end date not later than the start; the parent
 * receives a fixed English message and code string.
 */
package com.valdador.pwfl.calendar.processReservation.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class StartDateAfterEndDateException extends ParametrizedRuntimeException {

    public StartDateAfterEndDateException() {
        super(
                "End date must be later than the start date",
                "Data_zakonczenia_musi_byc_pozniejsza_niz_data_rozpoczecia"
        );
    }
}
