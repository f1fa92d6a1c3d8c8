/*
 * Unchecked exception type declaring no fields, constructors or message of its own.
 */
package com.valdador.pwfl.workflow.rodo.exception;

public class ValueForActivityDoesNotExist extends RuntimeException {
}
