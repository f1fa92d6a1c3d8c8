/*
 * Unchecked exception with no message or cause; only its type carries meaning.
 */
package com.valdador.pwfl.workflow.process.internal.exception;

public class ActivitySuspended extends RuntimeException {}
