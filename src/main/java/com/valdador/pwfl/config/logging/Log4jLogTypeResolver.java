/*
 * Derives downloadable log types from the appenders of the current Log4j configuration. Rolling
 * file appenders and task MDC appenders qualify. Each becomes a name and a directory relative to
 * the logs root, plus the active file name for rolling appenders. The list is rebuilt on every
 * call, so it reflects any reconfiguration.
 */
package com.valdador.pwfl.config.logging;

import com.talrarex.util.scheduledTasks.logging.TaskMDCBasedAppender;
import com.valdador.pwfl.administration.logs.dto.LogTypeDto;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class Log4jLogTypeResolver {

    private final LogDirectoryPathSupport logDirectoryPathSupport;

    /**
     * Resolves all download-capable log types from the active Log4j configuration.
     *
     * @return ordered list of log types
     */
    public List<LogTypeDto> resolveLogTypes() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();

        // Sorted by name ignoring case, so listings do not depend on the appender map's order.
        return config.getAppenders().values().stream()
            .filter(this::isDownloadableFileAppender)
            .map(this::toLogType)
            .sorted(Comparator.comparing(LogTypeDto::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    /**
     * Finds a configured log type by its appender name.
     *
     * @param logTypeName log type identifier
     * @return matching log type if present
     */
    public Optional<LogTypeDto> findLogTypeByName(String logTypeName) {
        // Names match ignoring case; if two appenders differ only in case, the first in sorted
        // order wins.
        return resolveLogTypes().stream()
            .filter(logType -> logType.name().equalsIgnoreCase(logTypeName))
            .findFirst();
    }

    private boolean isDownloadableFileAppender(Appender appender) {
        return appender instanceof RollingFileAppender || appender instanceof TaskMDCBasedAppender;
    }

    private LogTypeDto toLogType(Appender appender) {
        if (appender instanceof RollingFileAppender rollingFileAppender) {
            return fromRollingFileAppender(rollingFileAppender);
        }
        // Only task appenders pass the filter without being rolling ones. The null file name marks
        // them as not downloadable by day.
        TaskMDCBasedAppender taskAppender = (TaskMDCBasedAppender) appender;
        return new LogTypeDto(
            taskAppender.getName(),
            resolveRelativeLogDirectory(Paths.get(taskAppender.getLogDirectory())),
            null
        );
    }

    private LogTypeDto fromRollingFileAppender(RollingFileAppender rollingFileAppender) {
        // The configured file splits into active file name and parent directory. A bare name with
        // no parent maps to the logs root as an empty directory name.
        Path filePath = Paths.get(rollingFileAppender.getFileName());
        String logFileName = filePath.getFileName().toString();
        Path parentPath = filePath.getParent();
        String directoryName = parentPath != null
            ? resolveRelativeLogDirectory(parentPath)
            : "";

        return new LogTypeDto(
            rollingFileAppender.getName(),
            directoryName,
            logFileName
        );
    }

    /**
     * With root /var/logs, /var/logs/tasks/import gives tasks/import. A relative path that does
     * not land under the root once absolutized stays normalized with forward slashes. An absolute
     * path outside the root keeps only its last segment.
     */
    private String resolveRelativeLogDirectory(Path directoryPath) {
        Path logsRoot = logDirectoryPathSupport.resolveLogsRoot();
        Path normalizedDirectory = directoryPath.toAbsolutePath().normalize();

        if (normalizedDirectory.startsWith(logsRoot)) {
            return logsRoot.relativize(normalizedDirectory).toString().replace('\\', '/');
        }

        if (!directoryPath.isAbsolute()) {
            return directoryPath.normalize().toString().replace('\\', '/');
        }

        return normalizedDirectory.getFileName().toString();
    }
}
