/*
 * Signals a missing distinction; the id is passed as a parameter but is not written into the
 * English message.
 */
package com.valdador.pwfl.distinction.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class DistinctionNotFoundException extends ParametrizedRuntimeException {
    public DistinctionNotFoundException(final long id) {
        super("Distinction does not exist", "Wyroznienie_wartosci_nie_istnieje", id);
    }
}
