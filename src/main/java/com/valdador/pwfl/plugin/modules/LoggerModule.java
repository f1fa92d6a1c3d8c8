/*
 * Plugin module that gives a plugin its own rolling log file. enable reads settings from the param
 * elements of the module definition, falling back to defaults. It removes any logger registered
 * under the module's key, adds a RollingFileAppender writing to a per-plugin directory and file,
 * and then reapplies a saved logger level if one is stored. disable removes the logger again,
 * drops entries with that name from Log4jConfigurer.CONFIG_FILE_LOGGERS, and then looks up the
 * saved level once more.
 */
package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.administration.logs.service.LoggerService;
import com.valdador.pwfl.config.logging.Log4jConfigurer;
import com.valdador.pwfl.config.logging.RollingFileAppender;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoggerModule extends ModuleSupport<Void> {

    public static final String NAME = "logger";

    private static final String DATE_PATTERN_ATTRIBUTE = "DatePattern";
    private static final String MAX_NUMBER_OF_DAYS_ATTRIBUTE = "MaxNumberOfDays";
    private static final String DEFAULT_MAX_NUMBER_OF_DAYS = "45";
    private static final String COMPRESS_BACKUPS_ATTRIBUTE = "CompressBackups";
    private static final String DEFAULT_COMPRESS_BACKUPS = Boolean.TRUE.toString();
    private static final String PATTERN_ATTRIBUTE = "Pattern";
    private static final String DEFAULT_PATTERN = "%d{ABSOLUTE} %t %X{username} %X{userip} %p %C{1}:%L %x %m%n";
    private static final String THRESHOLD_ATTRIBUTE = "Threshold";
    private static final String DEFAULT_THRESHOLD = Level.DEBUG.toString();
    private static final String PARAM_TAG = "param";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

    @Autowired
    private LoggerService loggerService;

    @Override
    protected void initModule() throws PluginsException {
        // No implementation
    }

    @Override
    public void enable() throws PluginsException {
        String pluginKey = getPlugin().getKey();
        String loggerName = getLoggerName();
        // Quoted dots are removed from the date pattern. For example, "yyyy-MM-dd'.'HH" becomes
        // "yyyy-MM-ddHH".
        String datePattern = getParam(DATE_PATTERN_ATTRIBUTE, DEFAULT_DATE_PATTERN).replace("'.'", "");
        // Log4j's Level.toLevel returns DEBUG for a name it cannot convert.
        Level level = Level.toLevel(getParam(THRESHOLD_ATTRIBUTE, DEFAULT_THRESHOLD));
        String logPattern = getParam(PATTERN_ATTRIBUTE, DEFAULT_PATTERN);
        // Worked example: plugin key "a.b-reports" gives file "reports.log" and backup pattern
        // "reports.log.%d{yyyy-MM-dd}-%i" under the default date pattern.
        String logBackupFileNamePattern = getLoggingFileName(pluginKey) + ".%d{" + datePattern + "}-%i";
        // A non-numeric MaxNumberOfDays value throws NumberFormatException, and enable fails
        // before the appender is created.
        int deleteAfterDaysCount = Integer.parseInt(getParam(MAX_NUMBER_OF_DAYS_ATTRIBUTE, DEFAULT_MAX_NUMBER_OF_DAYS));

        // The old logger is removed before the appender is added, so enabling twice does not leave
        // an earlier configuration under the same name.
        removeLogger(loggerName);
        RollingFileAppender rollingFileAppender = new RollingFileAppender(pluginKey, loggerName, level, logPattern, getLoggingDirectoryPath(pluginKey),
                getLoggingFileName(pluginKey), logBackupFileNamePattern, deleteAfterDaysCount, shouldCompress());
        rollingFileAppender.addAppender();
        // This runs after the appender is added, so a level saved for this logger name is set
        // again over the newly configured logger.
        loadSavedLoggerConfiguration(loggerName);
    }

    private void removeLogger(String loggerName) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        config.removeLogger(loggerName);
        // updateLoggers makes loggers that already exist pick up the changed configuration.
        context.updateLoggers();
    }

    private String getLoggingDirectoryPath(String pluginKey) {
        String shortPluginKey = extractShortPluginKey(pluginKey);
        // The log.directory system property must be set. If it is not, System.getProperty returns
        // null and Paths.get throws NullPointerException.
        return Paths.get(System.getProperty("log.directory"), shortPluginKey).toString();
    }

    private String getLoggingFileName(String pluginKey) {
        return extractShortPluginKey(pluginKey) + ".log";
    }

    private String extractShortPluginKey(String pluginKey) {
        // The key is split only at the first hyphen. The prefix is dropped only if it contains a
        // dot: "a.b-my-plugin" gives "my-plugin", while "my-plugin" and "a.b" stay unchanged.
        String[] splittedKey = pluginKey.split("-", 2);
        if (splittedKey.length > 1 && splittedKey[0].contains(".")) {
            return splittedKey[1].trim();
        }
        return pluginKey;
    }

    private String getParam(String paramName, String defaultValue) {
        // getElementsByTagName matches param elements at any depth under the module element. The
        // first matching element with a non-empty value wins, and an empty value lets a later
        // duplicate or the default apply.
        NodeList nodeList = getDefinition().getElement().getElementsByTagName(PARAM_TAG);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element node = (Element) nodeList.item(i);
            String param = node.getAttribute(NAME_ATTRIBUTE);
            if (paramName.equals(param)) {
                String value = node.getAttribute(VALUE_ATTRIBUTE);
                if (StringUtils.isNotEmpty(value)) {
                    return value;
                }
            }
        }
        return defaultValue;
    }

    private void loadSavedLoggerConfiguration(String loggerName) {
        loggerService.getSavedLoggerConfiguration(loggerName).ifPresent(loggerConfig ->
                loggerService.setLoggerLevel(loggerConfig.getName(), loggerConfig.getLoggerLevel()));
    }

    private String getLoggerName() {
        // The logger name comes from the module's "key" attribute, which is separate from the
        // plugin key used for the directory and file names.
        return ModuleHelper.getAttribute("key", getDefinition());
    }

    @Override
    public void disable() throws PluginsException {
        String loggerName = getLoggerName();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        config.removeLogger(loggerName);
        context.updateLoggers();

        Log4jConfigurer.CONFIG_FILE_LOGGERS.removeIf(logger -> logger.getName().equals(loggerName));
        loadSavedLoggerConfiguration(loggerName);
    }

    private boolean shouldCompress() {
        String compressBackups = getParam(COMPRESS_BACKUPS_ATTRIBUTE, DEFAULT_COMPRESS_BACKUPS);
        // Only "yes" or "true", in any case, enables compression. Any other value, such as "1" or
        // "on", disables it.
        return compressBackups.equalsIgnoreCase("YES") || compressBackups.equalsIgnoreCase("TRUE");
    }
}
