/*
 * Unchecked exception signalling that no report exists for a requested id.
 */
package com.valdador.pwfl.report.exception;

public class ReportNotFoundException extends RuntimeException {

  public ReportNotFoundException(String message) {
    super(message);
  }

}
