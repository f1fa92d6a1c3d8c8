package com.valdador.pwfl.plugin.processor;

import com.google.common.collect.Sets;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.DatabaseManager;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.processor.PluginProcessorSupport;
import com.valdador.pwfl.config.EnvironmentVariables;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.dods.DODS;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * Waits for current thread to deadlock due to unclosed transaction and attempts to commit / close transactions.
 *
 * <p>After shark instance is started in plugin context an active transaction may keep lock on all shark tables.
 * Without committing the transaction and subsequent scheduled tasks fill thread pools waiting for that connection
 * to be closed.
 *
 * <p>This class starts a monitoring thread, waits for deadlock and tries to commit transaction to release all
 * resources to let scheduled tasks commit and close their transactions.
 */
@Slf4j
@Component
public class SharkUncommitedTxDeadlockProtection extends PluginProcessorSupport implements DisposableBean {

    /**
     * One monitor thread is shared by all plugins processed by this component.
     */
    private final DeadlockMonitor deadlockMonitor = new DeadlockMonitor();

    @Override
    public void processBeforeInitialization(Plugin plugin) throws PluginsException {
        // Clears an interrupt possibly left by this monitor after an earlier plugin's startup
        // exceeded its attempts.
        if (Thread.interrupted()) {
            logger.info("Startup thread is interrupted - clearing interrupted status");
        }
        // The first check runs only after STARTUP_DEADLINE (10 minutes by default).
        deadlockMonitor.monitor(plugin, Thread.currentThread());
    }

    @Override
    public void destroy() throws Exception {
        deadlockMonitor.close();
    }

    private class DeadlockMonitor implements AutoCloseable {

        final BlockingQueue<MonitoredPlugin> queue = new DelayQueue<>();
        final Thread monitorThread = new Thread(this::run, "plugins-shark-deadlock-monitor");

        DeadlockMonitor() {
            monitorThread.start();
        }

        /**
         * nextAttempt sets attempts to 1 for this first scheduled check.
         */
        void monitor(Plugin plugin, Thread startingThread) {
            queue.add(new MonitoredPlugin(plugin, startingThread)
                    .nextAttempt(STARTUP_DEADLINE));
        }

        private void run() {
            try {
                while (true) {
                    MonitoredPlugin next = queue.take();
                    // Plugins that already left STARTING are simply dropped from the queue.
                    if (isStarting(next.plugin)) {
                        // With the defaults, attempts go 1..10 at 10-second intervals after the
                        // deadline; the 11th check interrupts the starting thread.
                        if (next.attempts > ATTEMPTS) {
                            interruptStartingThread(next);
                        } else {
                            tryReleaseConnections(next);
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.info("Deadlock protection thread interrupted", e);
            }
        }

        private void interruptStartingThread(MonitoredPlugin next) {
            logger.info("Deadlock protection allowed attempts exceeded for {}. Interrupting starting thread {}",
                    next.plugin, next.startingThread);
            next.startingThread.interrupt();
        }

        private void tryReleaseConnections(MonitoredPlugin next) throws InterruptedException {
            logger.info("Deadlock protection attempt #{} for {}", next.attempts, next.plugin);
            commitAvailableConnections(next.plugin);
            if (isStarting(next.plugin)) {
                // Re-queued only while the plugin is still starting; a started plugin is not
                // checked again.
                queue.put(next.nextAttempt(ATTEMPT_POSTPONE));
            }
        }

        /**
         * Allocates pool connections one by one and commits each distinct one until as many were
         * committed as are active, the pool hands out an already committed one, or the plugin
         * leaves STARTING.
         */
        private void commitAvailableConnections(Plugin plugin) {
            final Set<DBConnection> committed = Sets.newHashSet();

            DatabaseManager databaseManager = DODS.getDatabaseManager();
            String dbName = databaseManager.getDefaultDB();
            while (isStarting(plugin)) {
                try {
                    // The active count is re-read each pass since connections may be opened or
                    // closed meanwhile.
                    if (committed.size() < databaseManager.getActiveConnectionCount(dbName)) {
                        DBConnection connection = databaseManager.allocateConnection();
                        try {
                            // An already committed connection handed out again ends this attempt,
                            // but is still released in the finally block.
                            if (!committed.add(connection)) {
                                return;
                            }

                            connection.commit();
                            connection.reset();
                        } finally {
                            connection.release();
                        }
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    logger.error("Could not commit connection to prevent plugin [{}] startup deadlock", plugin, e);
                }
            }
        }

        private boolean isStarting(Plugin plugin) {
            return plugin.getState() == Plugin.PluginState.STARTING;
        }

        @Override
        public void close() {
            // Ends the blocking take in run, which then logs and exits the monitor thread.
            monitorThread.interrupt();
        }
    }

    @RequiredArgsConstructor
    private static class MonitoredPlugin implements Delayed {
        final Plugin plugin;
        final Thread startingThread;
        int attempts = 0;
        Instant postponedUntil;

        /**
         * Mutates and returns this same object, so it can be put back on the queue directly.
         */
        MonitoredPlugin nextAttempt(Duration duration) {
            this.postponedUntil = Instant.now().plus(duration);
            this.attempts++;
            return this;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Without a schedule the element is due at once.
            if (postponedUntil == null) {
                return 0;
            }

            long millis = postponedUntil.toEpochMilli() - Instant.now().toEpochMilli();
            return unit.convert(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            // annoying logic needed to avoid overflow
            if (this == other) {
                return 0;
            }
            // Differences of millisecond delays, with the result clamped to -1, 0 or 1 instead of
            // being cast to int.
            long diff = getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS);
            return diff == 0 ? 0 : ((diff < 0) ? -1 : 1);
        }
    }

    /**
     * The three limits are read from environment variables once at class load; defaults are 10
     * minutes, 10 attempts and 10 seconds.
     */
    static final Duration STARTUP_DEADLINE = Duration
            .ofMinutes(EnvironmentVariables.SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_STARTUP_DEADLINE.readInt(10));
    static final Integer ATTEMPTS = EnvironmentVariables.SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_ATTEMPTS.readInt(10);
    static final Duration ATTEMPT_POSTPONE = Duration
            .ofSeconds(EnvironmentVariables.SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_ATTEMPT_POSTPONE.readInt(10));

}
