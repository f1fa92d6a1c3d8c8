/*
 * Thrown when a prompt's intention cannot be recognized, passing a fixed message and a key to its
 * parent.
 */
package com.valdador.pwfl.workflow.editor.map;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class UnknownIntentionException extends ParametrizedRuntimeException {

    public UnknownIntentionException() {
        super("Unknown user intention from prompt", "Nie_udalo_sie_rozpoznac_intencji_uzytkownika");
    }
}
