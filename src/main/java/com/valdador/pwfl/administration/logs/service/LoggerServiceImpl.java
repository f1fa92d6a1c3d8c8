/*
 * Changes Log4j logger levels at runtime and keeps each override as a row in the database through
 * the DAO. Set and reset calls edit the live Log4j Configuration, call updateLoggers, save or
 * delete the stored row, and then write a new random UUID into a cache entry. A scheduled task
 * compares that cached UUID with the one this instance last saw. When they differ, it rebuilds
 * every logger: it restores config-file levels, drops loggers added in code, and reapplies the
 * stored levels. The names "ROOT" and "" are mapped to each other at each step, because Log4j
 * names the root logger "".
 */
package com.valdador.pwfl.administration.logs.service;

import com.valdador.pwfl.administration.logs.dao.LoggerConfigDao;
import com.valdador.pwfl.administration.logs.domain.LoggerConfig;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.config.logging.Log4jConfigurer;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Slf4j
public class LoggerServiceImpl implements LoggerService {

    @Autowired
    private LoggerConfigDao loggerConfigDao;

    @Autowired
    private CacheFactory cacheFactory;

    private static final String DUMMY_KEY = "dummy";
    /**
     * Holds the key this instance last applied or wrote itself, and is null until the first
     * scheduled run. It is volatile because the scheduler thread reads it while request threads
     * write it.
     */
    private volatile UUID localLastLoggersInvalidationKey = null;
    /**
     * Single-entry cache: only DUMMY_KEY is ever read or written.
     */
    private PlusWorkflowCache<String, UUID> loggersInvalidationKeyCache;

    @PostConstruct
    private void init() {
        // The load function supplies a random UUID when the entry is absent. Once the one-hour
        // expiry passes, a new key appears, and runRefreshLoggers treats it as a change.
        this.loggersInvalidationKeyCache = cacheFactory.createCache(
                SystemCacheId.LOGGERS_INVALIDATION_KEY_CACHE,
                DefaultCacheConfig.builder()
                        .expireAfterWrite(Duration.ofHours(1))
                        .loadFunction(key -> UUID.randomUUID())
                        .build()
        );
    }

    @Override
    public void initializeLoggers() {
        // Stored levels are applied without writing a new invalidation key. Each row is also
        // re-saved with its normalised level.
        List<LoggerConfig> loggersConfigs = getSavedLoggersConfigurations();
        loggersConfigs.forEach(loggerConfig ->
                setLoggerLevel(loggerConfig.getName(), loggerConfig.getLoggerLevel(), false));
    }

    @Override
    public List<LoggerDto> getCurrentLoggersConfigurations() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();

        Collection<org.apache.logging.log4j.core.Logger> systemLoggers = context.getLoggers();

        // "modified" means a LoggerConfig exists under exactly this name. "configuredFromFile"
        // checks the file list after mapping Log4j's "" root name to "ROOT".
        return systemLoggers.stream().map(logger -> {
            boolean modified = isModified(config, logger.getName());
            boolean configuredFromFile = findLoggerInConfigFileLoggers(prepareFileLoggerName(logger.getName())).isPresent();
            return new LoggerDto(logger.getName(), logger.getLevel().toString(), modified, configuredFromFile);
        }).collect(Collectors.toList());
    }

    @Override
    @Scheduled(fixedDelay = 30000)
    public void runRefreshLoggers() {
        try {
            UUID loggersInvalidationKey = loggersInvalidationKeyCache.getUnchecked(DUMMY_KEY);

            // On the first run only the baseline key is recorded and nothing is refreshed.
            if (localLastLoggersInvalidationKey == null) {
                this.localLastLoggersInvalidationKey = loggersInvalidationKey;
                return;
            }

            // This instance's own set or reset calls also land here, because
            // invalidateLoggersKeyInCache stores the same UUID locally before writing it to the
            // cache.
            if (loggersInvalidationKey.equals(localLastLoggersInvalidationKey)) {
                // there were no changes made to loggers, so no need to refresh them
                return;
            }

            // there is a difference between local and globally shared key from cache
            // need to refresh all loggers
            this.localLastLoggersInvalidationKey = loggersInvalidationKey;
            log.info("Detected modified loggers state - refreshing all loggers");
            refreshLoggers();
            log.info("All loggers refreshed");
        } catch (Exception e) {
            log.warn("Error occurred while refreshing loggers, retrying in 30 seconds", e);
        }
    }

    /**
     * The order matters. Resetting first clears stale overrides, so the stored levels are
     * reapplied onto the file baseline, and updateLoggers at the end makes existing Logger objects
     * pick up the result.
     */
    private void refreshLoggers() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();

        // first reset the loggers to state from config file / remove modified ones from logger config map
        resetOrRemoveLoggers(config);

        // then update/recreate the modified loggers from db
        updateOrRecreateLoggers(config);

        // update all loggers in context
        context.updateLoggers();
    }

    private void resetOrRemoveLoggers(Configuration config) {
        // If a name appears more than once in the file list, every entry is applied in turn, so
        // the last one's level wins.
        Map<String, List<LoggerDto>> loggerNameToLoggerDtoFileLookup = Log4jConfigurer.CONFIG_FILE_LOGGERS.stream()
                .collect(Collectors.groupingBy(LoggerDto::getName, Collectors.toList()));

        // copy, as loggers get removed from the configuration while iterating
        Map<String, org.apache.logging.log4j.core.config.LoggerConfig> fileLoggerNameToLoggerConfigMap = new HashMap<>(config.getLoggers());
        fileLoggerNameToLoggerConfigMap.forEach((fileLoggerName, loggerConfig) -> {
            // Log4j's root config is keyed "", which is looked up as "ROOT". A config whose name
            // is not in the file list, such as an override added earlier for "a.b", is removed,
            // and its loggers fall back to the nearest remaining ancestor.
            String loggerName = prepareFileLoggerName(fileLoggerName);
            List<LoggerDto> loggerDtos = loggerNameToLoggerDtoFileLookup.get(loggerName);

            if (loggerDtos != null) {
                for (LoggerDto loggerDto : loggerDtos) {
                    loggerConfig.setLevel(Level.toLevel(loggerDto.getLevel()));
                }
            } else {
                config.removeLogger(fileLoggerName);
            }
        });
    }

    private void updateOrRecreateLoggers(Configuration config) {
        // Example: a stored row "a.b.c" DEBUG where only "a" is configured. getLoggerConfig
        // returns "a", which is not an exact match, so a new "a.b.c" config is added with "a" as
        // its parent.
        List<LoggerConfig> loggerConfigsFromDb = getSavedLoggersConfigurations();
        for (LoggerConfig loggerConfigFromDb : loggerConfigsFromDb) {
            String loggerName = loggerConfigFromDb.getName();
            Level newLevel = Level.toLevel(loggerConfigFromDb.getLoggerLevel());

            org.apache.logging.log4j.core.config.LoggerConfig loggerConfig = getLoggerConfig(loggerName, config);
            // After the reset, an exact match can only be a config-file logger, so its level is
            // simply overwritten.
            if (isModified(config, loggerName)) {
                loggerConfig.setLevel(newLevel);
            } else {
                String preparedLoggerName = prepareLoggerName(loggerName);
                config.addLogger(preparedLoggerName, createNewLoggerConfig(preparedLoggerName, newLevel, loggerConfig));
            }
        }
    }

    @Override
    public void setLoggerLevel(String loggerName, String level) {
        setLoggerLevel(loggerName, level, true);
    }

    /**
     * shouldInvalidateKey is false when reapplying levels that are already stored, such as at
     * startup, so no other instance is told to refresh.
     */
    private void setLoggerLevel(String loggerName, String level, boolean shouldInvalidateKey) {
        // Log4j's Level.toLevel returns DEBUG for an unrecognised string, so a bad input becomes
        // DEBUG rather than failing.
        Level newLevel = Level.toLevel(level);

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();

        // Log4j returns the exact config if one exists, otherwise the nearest configured ancestor,
        // ending at the root.
        org.apache.logging.log4j.core.config.LoggerConfig loggerConfig = getLoggerConfig(loggerName, config);

        String preparedLoggerName = prepareLoggerName(loggerName);
        if (isModified(config, loggerName)) { // if loggerConfig returned by Log4j has the same name as requested, it means it was already modified
            // logger modified earlier from gui, only need to set new level
            loggerConfig.setLevel(newLevel);
        } else { // if loggerConfig returned by Log4j has different name than requested, it means it has to be created
            // The new config is additive with the ancestor as parent, so events still reach the
            // ancestor's appenders.
            config.addLogger(preparedLoggerName, createNewLoggerConfig(preparedLoggerName, newLevel, loggerConfig));
        }

        // Without updateLoggers, existing Logger instances keep their old config until the context
        // is reconfigured.
        context.updateLoggers();

        // makes sure the logger exists in the context
        context.getLogger(preparedLoggerName);
        // The row keeps the caller's name (for example "ROOT", not ""). The level is stored in
        // normalised form, so "warn" is saved as "WARN".
        updateSavedLoggerConfiguration(loggerName, newLevel.toString());

        if (shouldInvalidateKey) {
            invalidateLoggersKeyInCache();
        }
    }

    @Override
    public void resetLoggerLevel(String loggerName) {
        resetLoggerLevel(loggerName, true);
    }

    private void resetLoggerLevel(String loggerName, boolean shouldInvalidateKey) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();

        // The raw name is compared with the file list, which matches because the file list names
        // the root "ROOT".
        Optional<LoggerDto> configFileLogger = findLoggerInConfigFileLoggers(loggerName);
        if (configFileLogger.isPresent()) {
            // getLoggerConfig and set old level from config file
            org.apache.logging.log4j.core.config.LoggerConfig loggerConfig = getLoggerConfig(loggerName, config);
            loggerConfig.setLevel(Level.toLevel(configFileLogger.get().getLevel()));
        } else {
            // logger was created programmatically - remove it completely, it will be returned to ROOT
            config.removeLogger(loggerName);
        }
        context.updateLoggers();
        // Deleting the row stops later refreshes and startups from reapplying the override.
        deleteSavedLoggerConfiguration(loggerName);

        if (shouldInvalidateKey) {
            invalidateLoggersKeyInCache();
        }
    }

    @Override
    public void resetAllLoggersLevel() {
        // Each reset skips invalidation so that a single new key is written at the end, and other
        // instances refresh once instead of once per logger.
        List<LoggerConfig> savedLoggersConfigs = getSavedLoggersConfigurations();
        for (LoggerConfig loggerConfig : savedLoggersConfigs) {
            resetLoggerLevel(loggerConfig.getName(), false);
        }
        invalidateLoggersKeyInCache();
    }

    private void invalidateLoggersKeyInCache() {
        // The UUID is set locally before the cache write, so this instance's own next scheduled
        // run sees equal keys and does not rebuild.
        localLastLoggersInvalidationKey = UUID.randomUUID();
        loggersInvalidationKeyCache.put(DUMMY_KEY, localLastLoggersInvalidationKey);
    }

    @Override
    public List<LoggerConfig> getSavedLoggersConfigurations() {
        return loggerConfigDao.getAll();
    }

    @Override
    public Optional<LoggerConfig> getSavedLoggerConfiguration(String loggerName) {
        return loggerConfigDao.findByName(loggerName);
    }

    private org.apache.logging.log4j.core.config.LoggerConfig createNewLoggerConfig(String loggerName, Level newLevel,
            org.apache.logging.log4j.core.config.LoggerConfig parentLoggerConfig) {
        org.apache.logging.log4j.core.config.LoggerConfig newConfig = new org.apache.logging.log4j.core.config.LoggerConfig(loggerName,
                newLevel, true);
        newConfig.setParent(parentLoggerConfig);
        return newConfig;
    }

    /**
     * Because Log4j falls back to an ancestor, an exact name match means the logger has its own
     * config. Example: "a.b" with only the root configured gets back root "", which is not equal,
     * so the result is false. "ROOT" maps to "" and matches, so the result is true.
     */
    private boolean isModified(Configuration configuration, String loggerName) {
        org.apache.logging.log4j.core.config.LoggerConfig loggerConfig = getLoggerConfig(loggerName, configuration);
        return loggerConfig.getName().equals(prepareLoggerName(loggerName));
    }

    private Optional<LoggerDto> findLoggerInConfigFileLoggers(String loggerName) {
        return Log4jConfigurer.CONFIG_FILE_LOGGERS.stream().filter(cfLogger -> cfLogger.getName().equals(loggerName)).findFirst();
    }

    private void updateSavedLoggerConfiguration(String loggerName, String level) {
        Optional<LoggerConfig> loggerConfig = loggerConfigDao.findByName(loggerName);
        if (loggerConfig.isPresent()) {
            loggerConfig.get().setLoggerLevel(level);
            loggerConfigDao.update(loggerConfig.get());
        } else {
            loggerConfigDao.save(new LoggerConfig(loggerName, level));
        }
    }

    private void deleteSavedLoggerConfiguration(String loggerName) {
        Optional<LoggerConfig> loggerConfig = loggerConfigDao.findByName(loggerName);
        loggerConfig.ifPresent(value -> loggerConfigDao.delete(value));
    }

    private org.apache.logging.log4j.core.config.LoggerConfig getLoggerConfig(String loggerName, Configuration config) {
        return config.getLoggerConfig(prepareLoggerName(loggerName));
    }

    private String prepareLoggerName(String loggerName) {
        // mapping between the config file root logger name and its reference in Log4J api
        return loggerName.equalsIgnoreCase("ROOT") ? "" : loggerName;
    }

    private String prepareFileLoggerName(String loggerName) {
        // mapping between the config file root logger name and its reference in Log4J api
        return loggerName.equalsIgnoreCase("") ? "ROOT" : loggerName;
    }

}
