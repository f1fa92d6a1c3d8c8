/*
 * Checked exception that is either empty or wraps the throwable that caused it.
 */
package com.valdador.pwfl.indexer.exception;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class UpdateRequestException extends Exception {
    public UpdateRequestException(Throwable cause) {
        super(cause);
    }
}
