/*
 * Contract for reporting whether dangerous resource access should throw, for taking per-thread
 * state snapshots keyed by thread id, and for enabling logging.
 */
package com.valdador.pwfl.enhydra.shark.state;

import com.valdador.pwfl.config.database.DatabaseConfig;

import java.util.Map;

public interface ThreadStateManager {

    boolean shouldThrowExceptionOnDangerousResourceAccess();

    Map<Long, ThreadState> getThreadStateMapSnapshot();

    void enableThreadStateLogging(DatabaseConfig.ThreadsMonitoring threadsMonitoring);
}
