/*
 * One restart mechanism; restart may throw RestartNotSupportedException.
 */
package com.valdador.pwfl.core;

public interface Restart {

    boolean isRestartSupported();

    void restart() throws RestartNotSupportedException;
}
