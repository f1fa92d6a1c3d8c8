/*
 * Pairs a log type's name with its directory and log file names.
 */
package com.valdador.pwfl.administration.logs.dto;

public record LogTypeDto(String name, String directoryName, String logFileName) {
}
