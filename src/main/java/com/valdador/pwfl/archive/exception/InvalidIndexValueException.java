package com.valdador.pwfl.archive.exception;

import com.valdador.pwfl.archive.DocumentClassIndex;

import lombok.Getter;

/**
 * Thrown when a value does not fit the type of the document class index it is given for.
 */
@Getter
public class InvalidIndexValueException extends RuntimeException {

    private final Object value;

    private final DocumentClassIndex index;

    public InvalidIndexValueException(String message, Object value, DocumentClassIndex index) {
        super(message);
        this.value = value;
        this.index = index;
    }
}
