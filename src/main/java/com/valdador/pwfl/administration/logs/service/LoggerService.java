/*
 * Contract for runtime logger management. It covers applying stored levels, reading the live
 * logger state, periodic refresh, setting and resetting levels, and reading the stored per-logger
 * overrides.
 */
package com.valdador.pwfl.administration.logs.service;

import com.valdador.pwfl.administration.logs.domain.LoggerConfig;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;

import java.util.List;
import java.util.Optional;

public interface LoggerService {

    void initializeLoggers();

    List<LoggerDto> getCurrentLoggersConfigurations();

    void runRefreshLoggers();

    void setLoggerLevel(String loggerName, String level);

    void resetLoggerLevel(String loggerName);

    void resetAllLoggersLevel();

    List<LoggerConfig> getSavedLoggersConfigurations();

    Optional<LoggerConfig> getSavedLoggerConfiguration(String loggerName);

}
