/*
 * Unchecked exception for a failed process variable read, keeping the cause.
 */
package com.valdador.pwfl.workflow.process;

public class ReadProcessVariableException extends RuntimeException {

  public ReadProcessVariableException(String message, Exception e) {
    super(message, e);
  }
}
