package com.valdador.pwfl.impl.status;

/**
 * Sends progress messages of a long-running generation to whoever follows it.
 */
public interface StatusService {

    void sendStatusUpdate(String message);

}
