/*
 * Records one process id that a thread waits for or holds, together with an await state that is
 * finished once the lock is acquired.
 */
package com.talrarex.enhydra.shark;

import com.valdador.pwfl.enhydra.shark.state.AwaitState;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ProcessLockState
{
    @Getter
    private final String processId;
    @Getter
    private final AwaitState awaitingLockState;

    public ProcessLockState(String processId)
    {
        this.processId = processId;
        this.awaitingLockState = new AwaitState();
    }

    /**
     * Uses the private all-args constructor to pair the same id with a snapshot of the await
     * state.
     */
    public ProcessLockState snapshot() {
        return new ProcessLockState(processId, awaitingLockState.snapshot());
    }

    public void markAcquired()
    {
        awaitingLockState.finish();
    }

    boolean isAssociatedWith(String processId)
    {
        // Null-safe: two null ids match, while a null and a non-null id do not.
        return StringUtils.equals(this.processId, processId);
    }

    @Override
    public String toString()
    {
        return this.processId;
    }
}
