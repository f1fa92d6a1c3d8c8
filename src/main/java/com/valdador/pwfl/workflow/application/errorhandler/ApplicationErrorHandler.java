/*
 * Contract for an action run after an application throws, given the thrown exception.
 */
package com.valdador.pwfl.workflow.application.errorhandler;

public interface ApplicationErrorHandler {

    void handle(Exception exception);

}
