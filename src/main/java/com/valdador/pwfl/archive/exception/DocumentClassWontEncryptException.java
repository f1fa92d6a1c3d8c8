/*
 * Unchecked exception with a Lombok no-argument constructor and a message constructor.
 */
package com.valdador.pwfl.archive.exception;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DocumentClassWontEncryptException extends RuntimeException {

    public DocumentClassWontEncryptException(String message) {
        super(message);
    }
}
