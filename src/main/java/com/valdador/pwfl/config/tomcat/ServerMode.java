/*
 * Enumerates the two modes, MASTER and SLAVE, an instance can report.
 */
package com.valdador.pwfl.config.tomcat;

public enum ServerMode {
    MASTER, SLAVE
}
