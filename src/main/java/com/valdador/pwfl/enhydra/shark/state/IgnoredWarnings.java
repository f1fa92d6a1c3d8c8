/*
 * Holds the thread-monitoring warning kinds to suppress, as an immutable context built from
 * database configuration. Each flag is the inverse of the matching presence setting. The
 * configuration says what to report, and this object says what to skip.
 */
package com.valdador.pwfl.enhydra.shark.state;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.core.context.Context;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class IgnoredWarnings implements Context {

    boolean ignoredHikariConnectionWarnings;
    boolean ignoredProcessLockWarnings;
    boolean ignoredSharkTransactionWarnings;

    public IgnoredWarnings(DatabaseConfig.ThreadsMonitoring.Warnings baseWarningsPresence) {
        // Example: getRedundantHikariConnections() true gives ignoredHikariConnectionWarnings
        // false, so those warnings stay reported.
        this.ignoredHikariConnectionWarnings = !baseWarningsPresence.getRedundantHikariConnections();
        this.ignoredProcessLockWarnings = !baseWarningsPresence.getDangerousProcessLocks();
        this.ignoredSharkTransactionWarnings = !baseWarningsPresence.getRedundantSharkTransactions();
    }

    @Override
    public String name() {
        // A fixed key under which this context is identified.
        return "thread-state-ignored-warnings-context";
    }

    public boolean isIgnoredHikariConnectionWarnings() {
        return this.ignoredHikariConnectionWarnings;
    }

    public boolean isIgnoredProcessLockWarnings() {
        return this.ignoredProcessLockWarnings;
    }

    public boolean isIgnoredSharkTransactionWarnings() {
        return this.ignoredSharkTransactionWarnings;
    }
}
