/*
 * Builds a Log4j2 rolling file appender from the values held in this object and attaches it at
 * runtime to the current logger context, with no configuration file change. The appender writes to
 * logFileName inside logsDirectoryPath and rolls over on a time trigger into backup files named by
 * logBackupFileNamePattern, optionally zipped and optionally deleted after a number of days.
 * addAppender drops any earlier appender with the same name, attaches the new one to an existing
 * or newly created logger, records the logger in Log4jConfigurer.CONFIG_FILE_LOGGERS, and finally
 * calls updateLoggers so running loggers see the change.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.administration.logs.dto.LoggerDto;

import java.nio.file.Paths;

import lombok.Value;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.Duration;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Value
public class RollingFileAppender {
    String appenderName;
    String loggerName;
    Level level;
    String logPattern;
    String logsDirectoryPath;
    String logFileName;
    String logBackupFileNamePattern;
    /**
     * A value of zero or less turns off deletion of old backups; 7 deletes backups last modified
     * more than seven days ago.
     */
    int deleteAfterDaysCount;
    boolean compressBackupFiles;

    public void addAppender() {
        // The cast assumes Log4j core is the logging implementation behind LogManager; with any
        // other context this throws ClassCastException.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();

        // An interval of 1 rolls once per smallest time unit in the date pattern of the backup
        // file pattern, so %d{yyyy-MM-dd} rolls daily and %d{yyyy-MM-dd-HH} hourly.
        TimeBasedTriggeringPolicy policy = TimeBasedTriggeringPolicy.newBuilder()
                .withInterval(1)
                .build();
        DefaultRolloverStrategy.Builder strategy = DefaultRolloverStrategy.newBuilder();
        if (deleteAfterDaysCount > 0) {
            strategy.withCustomActions(createDeleteAction(logsDirectoryPath, config, deleteAfterDaysCount));
        }

        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern(logPattern)
                .build();

        // With directory "logs", pattern "app-%d{yyyy-MM-dd}.log" and compression on, this gives
        // "logs/app-%d{yyyy-MM-dd}.log.zip"; the ".zip" suffix is what makes Log4j zip each rolled
        // file.
        String filePattern = Paths.get(logsDirectoryPath, logBackupFileNamePattern) + (compressBackupFiles ? ".zip" : "");
        // Events at the configured level or more severe are accepted and the rest denied, so this
        // appender filters by level even when the logger it is attached to passes more.
        ThresholdFilter thresholdFilter = ThresholdFilter.createFilter(level, Filter.Result.ACCEPT, Filter.Result.DENY);
        Appender appender = org.apache.logging.log4j.core.appender.RollingFileAppender.newBuilder()
                .withAppend(true)
                .withFileName(Paths.get(logsDirectoryPath, logFileName).toString())
                .setName(appenderName)
                .withFilePattern(filePattern)
                .withPolicy(policy)
                .setFilter(thresholdFilter)
                .setLayout(layout)
                .withStrategy(strategy.build())
                .build();
        // The appender is started before it is registered so it can take events as soon as a
        // logger references it.
        appender.start();

        // Removing the same-named appender first lets a repeated call replace the configuration's
        // appender instead of clashing with the old one.
        if (config instanceof AbstractConfiguration) {
            ((AbstractConfiguration) config).removeAppender(appenderName);
        }
        config.addAppender(appender);
        AppenderRef ref = AppenderRef.createAppenderRef("File", null, null);
        AppenderRef[] refs = new AppenderRef[]{ref};

        // For an existing logger only the appender is swapped; its current level and other
        // appenders stay as they are.
        if (config.getLoggers().containsKey(loggerName)) {
            LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
            loggerConfig.removeAppender(appenderName);
            loggerConfig.addAppender(appender, null, null);
        } else {
            // A new logger is created additive, so its events also reach parent loggers, and at
            // the configured level.
            LoggerConfig loggerConfig = LoggerConfig.createLogger(true, level, loggerName,
                    "true", refs, null, config, null);
            loggerConfig.addAppender(appender, null, null);
            config.addLogger(loggerName, loggerConfig);
        }
        Log4jConfigurer.CONFIG_FILE_LOGGERS.add(new LoggerDto(loggerName, level.toString()));

        // Live Logger instances only pick up the edited configuration after updateLoggers; without
        // it nothing written here takes effect.
        ctx.updateLoggers();
        ctx.getLogger(loggerName);
    }

    /**
     * Deletes files directly under logsDirectoryPath (depth 1, links not followed, test mode off
     * so files are really removed) whose last-modified age exceeds the given days; 30 becomes the
     * ISO duration "P30D".
     */
    private Action[] createDeleteAction(String logsDirectoryPath, Configuration config, int deleteAfterDaysCount) {
        return new Action[]{
                DeleteAction.createDeleteAction(
                        logsDirectoryPath, false, 1, false, null,
                        new PathCondition[]{
                                IfLastModified.createAgeCondition(Duration.parse("P" + deleteAfterDaysCount + "D")),
                        },
                        null, config
                )
        };
    }
}
