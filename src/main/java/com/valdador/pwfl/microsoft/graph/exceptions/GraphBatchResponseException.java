/*
 * Unchecked exception for one failed sub-response, carrying its HTTP status, request id and retry
 * delay in seconds, with helpers that test for status 401 and status 429.
 */
package com.valdador.pwfl.microsoft.graph.exceptions;

import lombok.Getter;

/**
 * Błąd pojedynczej pododpowiedzi w Graph $batch.
 */
@Getter
public class GraphBatchResponseException extends RuntimeException {

    private final int statusCode;
    private final String requestId;
    private final int retryAfterSeconds;

    /**
     * Stores the values exactly as given, so a zero or negative retry delay is kept unchanged.
     */
    public GraphBatchResponseException(String message, int statusCode, String requestId, int retryAfterSeconds) {
        super(message);
        this.statusCode = statusCode;
        this.requestId = requestId;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public boolean isAuthenticationFailure() {
        return statusCode == 401;
    }

    public boolean isThrottled() {
        return statusCode == 429;
    }
}
