/*
 * Three-argument consumer, used here to bind one query parameter.
 */
package com.valdador.pwfl.workflow.variable.type.util;

@FunctionalInterface
public interface TripleConsumer<T, U, R> {

	void accept(T query, U parameterName, R variableValue);

}
