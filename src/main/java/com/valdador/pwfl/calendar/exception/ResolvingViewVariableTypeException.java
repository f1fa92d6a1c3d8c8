/*
 * Builds its message from the variable id and the view name. For example, x1 and Orders give:
 * Cannot resolve type of variable (x1) in view "Orders".
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class ResolvingViewVariableTypeException extends ParametrizedRuntimeException {

    public ResolvingViewVariableTypeException(String variableId, String viewName) {
        super("Cannot resolve type of variable (%s) in view \"%s\"".formatted(variableId, viewName), "Nie_mozna_okreslic_typu_zmiennej_widoku", variableId, viewName);
    }
}
