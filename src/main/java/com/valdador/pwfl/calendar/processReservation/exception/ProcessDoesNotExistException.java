/*
 * Runtime exception for an unknown process id; the parent receives an English message embedding
 * the id, a fixed code string and the id.
 */
package com.valdador.pwfl.calendar.processReservation.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class ProcessDoesNotExistException extends ParametrizedRuntimeException {

    public ProcessDoesNotExistException(String processId) {
        super("Process with processId [%s] does not exist".formatted(processId),
                "Proces_o_id_nie_istnieje", processId);
    }
}
