/*
 * Checked exception that either wraps a cause or carries none.
 */
package com.valdador.pwfl.indexer.exception;

public class DeleteRequestException extends Exception{

    public DeleteRequestException(Throwable t){
        super(t);
    }

    public DeleteRequestException(){

    }

}
