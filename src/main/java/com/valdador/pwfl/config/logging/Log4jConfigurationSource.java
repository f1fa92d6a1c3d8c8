/*
 * Reports which source the Log4j configuration was loaded from.
 */
package com.valdador.pwfl.config.logging;

public enum Log4jConfigurationSource {
    HOME_DIRECTORY,
    DEFAULT_XML
}
