package com.valdador.pwfl.concurrent;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig.ThreadsMonitoring;
import com.valdador.pwfl.enhydra.shark.state.ThreadStateManager;

import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Starts the thread monitoring set in the database settings (threadsMonitoring.* of
 * config/db.properties): with threadsMonitoring.enabled the engine's transaction factories record the
 * transactions of each thread, and with threadsMonitoring.task.enabled as well a
 * {@link DumpThreadStateTask} logs the thread states after task.delay every task.period milliseconds.
 */
@Slf4j(topic = "Concurrent")
@Component
public class ThreadsMonitoringStarter {

    @Autowired
    private Config config;

    @Autowired
    private ThreadStateManager threadStateManager;

    private Timer timer;

    @PostConstruct
    void start() {
        ThreadsMonitoring threadsMonitoring = config.getDatabaseProperties().getDatabaseConfig().getThreadsMonitoring();
        if (threadsMonitoring == null || !Boolean.TRUE.equals(threadsMonitoring.getEnabled())) {
            return;
        }
        threadStateManager.enableThreadStateLogging(threadsMonitoring);
        log.info("Thread state logging enabled");
        ThreadsMonitoring.Task task = threadsMonitoring.getTask();
        if (task != null && Boolean.TRUE.equals(task.getEnabled())) {
            timer = new Timer("DumpThreadStateTask", true);
            timer.schedule(new DumpThreadStateTask(), task.getDelay(), task.getPeriod());
            log.info("Thread state dump scheduled: delay {} ms, period {} ms", task.getDelay(), task.getPeriod());
        }
    }

    @PreDestroy
    void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
