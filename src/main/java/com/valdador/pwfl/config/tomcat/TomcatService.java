/*
 * Contract for obtaining the parameters describing this server instance.
 */
package com.valdador.pwfl.config.tomcat;

public interface TomcatService {

    TomcatInstanceParameters getTomcatInstanceParameters();
}
