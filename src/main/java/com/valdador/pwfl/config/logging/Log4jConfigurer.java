/*
 * Points the Log4j context at a log4j2.xml in the home directory's config folder, or at the
 * classpath log4j2-prod.xml otherwise, and returns which source won. It then records each logger
 * named in the new configuration, with its level, into a shared static list. A separate method
 * applies saved logger settings through a Spring bean.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.administration.logs.dto.LoggerDto;
import com.valdador.pwfl.administration.logs.service.LoggerService;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Finds and loads Log4j configuration file. Configuration file should be
 * located in plusworkflow home's config directory.
 *
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Log4jConfigurer {

    /**
     * Filled by configure; each call appends entries without removing earlier ones.
     */
    public static final List<LoggerDto> CONFIG_FILE_LOGGERS = new ArrayList<>();

    /**
     * Configures Log4j using configuration file found in plusworkflow home
     * directory. If config file not found, the default log4j2-prod.xml from
     * the classpath is used.
     *
     */
    @SneakyThrows
    public static Log4jConfigurationSource configure(HomeDirectory homeDirectory) {
        Optional<Path> optionalPath = Log4jPathResolver.resolve(homeDirectory);

        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Log4jConfigurationSource logSource;
        if (optionalPath.isPresent()) {
            Path log4jPath = optionalPath.get();
            log.info("Configuring Log4j using file in Home Directory [{}]", log4jPath);
            File file = log4jPath.toFile();
            // setConfigLocation reconfigures the context from this URI, so the loggers read below
            // come from the chosen file.
            loggerContext.setConfigLocation(file.toURI());
            logSource = Log4jConfigurationSource.HOME_DIRECTORY;
        } else {
            log.info("Configuring Log4j using default log4j2.xml file");
            URL defaultConfigUrl = Log4jConfigurer.class.getClassLoader().getResource("log4j2-prod.xml");
            loggerContext.setConfigLocation(defaultConfigUrl.toURI());
            logSource = Log4jConfigurationSource.DEFAULT_XML;
        }

        // Keys are the logger names declared in the configuration; getLogger returns the live
        // logger so its current level is recorded.
        loggerContext.getConfiguration().getLoggers().keySet().forEach(configFileLogger -> {
            org.apache.logging.log4j.core.Logger logger = loggerContext.getLogger(configFileLogger);
            CONFIG_FILE_LOGGERS.add(new LoggerDto(logger.getName(), logger.getLevel().toString()));
        });

        return logSource;
    }

    /**
     * Depends on the Spring context being available for the bean lookup.
     */
    public static void loadSavedLoggersConfiguration() {
        LoggerService loggerService = SpringContext.getBean(LoggerService.class);
        loggerService.initializeLoggers();
    }

}
