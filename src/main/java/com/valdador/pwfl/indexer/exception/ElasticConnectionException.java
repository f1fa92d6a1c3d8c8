/*
 * Checked exception that either wraps an underlying cause or, through the Lombok no-arg
 * constructor, carries none.
 */
package com.valdador.pwfl.indexer.exception;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ElasticConnectionException extends Exception {

    public ElasticConnectionException(Throwable exception) {
        super(exception);
    }
}
