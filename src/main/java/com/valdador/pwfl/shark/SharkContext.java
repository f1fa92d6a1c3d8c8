/*
 * Holds two Shark timeout values, a process lock timeout and a transaction acquire timeout, for
 * the current thread through the thread-local LOCAL. Instances are made with the Lombok builder.
 */
package com.valdador.pwfl.shark;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.context.ThreadLocalContext;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(toBuilder = true)
public class SharkContext {

    public static final ThreadLocalContext<SharkContext> LOCAL = new ThreadLocalContext<>("shark-context", true);

    private long processLockTimeoutSeconds;
    private long transactionAcquireTimeoutSeconds;

    /**
     * In simulation both timeouts are fixed at 20. Otherwise each one is read as a long from its
     * own short-timeout system parameter at every call.
     */
    public static SharkContext ofShorterTimeouts() {
        if (SimulationUtils.isInSimulation()) {
            return SharkContext.builder()
                    .processLockTimeoutSeconds(20)
                    .transactionAcquireTimeoutSeconds(20)
                    .build();
        } else {
            return SharkContext.builder()
                    .processLockTimeoutSeconds(SystemProperties.getLong(DefinedSystemParameter.SHARK_PROCESS_LOCK_SHORT_TIMEOUT))
                    .transactionAcquireTimeoutSeconds(SystemProperties.getLong(DefinedSystemParameter.SHARK_TRANSACTION_ACQUIRE_SHORT_TIMEOUT))
                    .build();
        }
    }

}
