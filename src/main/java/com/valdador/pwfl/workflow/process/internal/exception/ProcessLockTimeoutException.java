/*
 * Unchecked exception that keeps the affected process id alongside the underlying cause. Lombok
 * generates a getter for the id.
 */
package com.valdador.pwfl.workflow.process.internal.exception;

import lombok.Getter;

public class ProcessLockTimeoutException extends RuntimeException {

    @Getter
    private final String processId;

    public ProcessLockTimeoutException(String processId, Throwable cause) {
        super(cause);
        this.processId = processId;
    }
}
