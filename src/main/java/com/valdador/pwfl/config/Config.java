/*
 * Builds an immutable settings object holding the home directory, the resolved database properties
 * and the logs directory. The read method asks the database resolver first and then picks the logs
 * directory. A value from a class-path properties file wins; otherwise a folder next to the home
 * directory is created. The class loader comes from the servlet context, so SystemContext must
 * already hold one when read is called.
 */
package com.valdador.pwfl.config;

import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.DatabasePropertiesResolver;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Value
@Slf4j
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Config {

    public static final String LOGS_DIRECTORY_PROPERTY = "plusworkflow.logs";

    private static final String PROPERTIES_FILE_NAME = "plusworkflow-home.properties";

    private HomeDirectory homeDirectory;

    private DatabaseProperties databaseProperties;

    private Path logsDirectory;

    public static Config read(HomeDirectory homeDirectory) throws IOException {
        DatabaseProperties config = DatabasePropertiesResolver.resolve(homeDirectory);
        return new Config(homeDirectory, config, resolveLogsDir(homeDirectory));
    }

    /**
     * Any failure while reading the properties file is only logged as a warning, and the code
     * falls back to a created folder.
     */
    private static Path resolveLogsDir(HomeDirectory homeDirectory) throws IOException {
        String logsDir = null;
        try {
            Properties properties = readHomePropertiesFile();
            if (properties.getProperty(LOGS_DIRECTORY_PROPERTY) != null) {
                logsDir = properties.getProperty(LOGS_DIRECTORY_PROPERTY);
            }
        } catch (Exception e) {
            log.warn("Failed to resolve the log directory using the " + PROPERTIES_FILE_NAME + " file: " + e);
        }
        // A missing or blank value both fall back. With PWFL_NODE_ID set to n1 the folder is
        // logs_n1; without it the folder is logs.
        if (StringUtils.isBlank(logsDir)) {
            Optional<String> nodeIdOpt = Environment.findNodeId();
            if (nodeIdOpt.isPresent()) {
                logsDir = homeDirectory.createInParentDirectory("logs_" + nodeIdOpt.get()).toString();
            } else {
                logsDir = homeDirectory.createInParentDirectory("logs").toString();
            }
        }

        // Backslashes become forward slashes, so C:\pw\logs turns into C:/pw/logs.
        return Paths.get(logsDir.replace("\\", "/"));
    }

    private static Properties readHomePropertiesFile() throws IOException {
        Properties properties = new Properties();
        ClassLoader classLoader = SystemContext.get().getServletContext().getClassLoader();
        try (InputStream stream = classLoader.getResourceAsStream(PROPERTIES_FILE_NAME)) {
            // A missing resource leaves the Properties empty, which leads to the fallback folder.
            if (stream != null) {
                properties.load(stream);
            }
        }
        return properties;
    }

}
