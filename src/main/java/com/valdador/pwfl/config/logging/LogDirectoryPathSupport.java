/*
 * Supplies the logs root, read from a JVM system property, that log type and log file resolution
 * check paths against.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LogDirectoryPathSupport {

    private final MessageHelperBean messageHelper;

    /**
     * Resolves the logs root directory from the log.directory system property.
     *
     * @return normalized logs root path
     */
    public Path resolveLogsRoot() {
        String logDirectory = System.getProperty("log.directory");
        // An unset or blank property fails with a localized service error; there is no default.
        if (logDirectory == null || logDirectory.isBlank()) {
            throw new ServiceException(messageHelper.getMessage("logs.logDirectoryNotConfigured"));
        }
        // Relative values resolve against the working directory; normalizing keeps the startsWith
        // checks consistent.
        return Paths.get(logDirectory).toAbsolutePath().normalize();
    }
}
