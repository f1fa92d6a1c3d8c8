/*
 * Reports a variable missing from a view. For example, x1 and Orders give: Variable (x1) not found
 * in view "Orders".
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class ViewVariableNotFoundException extends ParametrizedRuntimeException {

    public ViewVariableNotFoundException(String variableId, String viewName) {
        super("Variable (%s) not found in view \"%s\"".formatted(variableId, viewName), "Nie_znaleziono_zmiennej_widoku", variableId, viewName);
    }
}
