/*
 * Holds the server mode, exposed through Lombok-generated getter and setter.
 */
package com.valdador.pwfl.config.tomcat;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class TomcatInstanceParameters {
    private ServerMode serverMode;

}
