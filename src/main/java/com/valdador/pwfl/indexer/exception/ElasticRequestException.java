/*
 * Checked exception that wraps an optional cause; Lombok adds the empty constructor.
 */
package com.valdador.pwfl.indexer.exception;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ElasticRequestException extends Exception {
    public ElasticRequestException(Throwable exception) {
        super(exception);
    }
}
