/*
 * Unchecked exception for a document class association that is absent; each constructor hands its
 * message and cause to RuntimeException.
 */
package com.valdador.pwfl.archive.exception;

public class DocumentClassAssociationDoesNotExistException extends RuntimeException {

    public DocumentClassAssociationDoesNotExistException()  {
        super();
    }

    public DocumentClassAssociationDoesNotExistException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentClassAssociationDoesNotExistException(String message)  {
        super(message);
    }

    public DocumentClassAssociationDoesNotExistException(Throwable cause) {
        super(cause);
    }
}
