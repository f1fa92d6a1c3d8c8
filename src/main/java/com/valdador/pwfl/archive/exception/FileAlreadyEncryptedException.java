/*
 * Unchecked exception with a Lombok no-argument constructor and a message constructor.
 */
package com.valdador.pwfl.archive.exception;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class FileAlreadyEncryptedException extends RuntimeException {

    public FileAlreadyEncryptedException(String message){
        super(message);
    }
}
