/*
 * Unchecked exception for a failed one-time hook, carrying a skipExecution flag set at
 * construction and read through its getter.
 */
package com.valdador.pwfl.hook.onetime;

import lombok.Getter;

public class OneTimeHookExecutionException extends RuntimeException {

    @Getter
    private boolean skipExecution;

    public OneTimeHookExecutionException(boolean skipExecution, String message, Throwable throwable) {
        super(message, throwable);
        this.skipExecution = skipExecution;
    }
}
