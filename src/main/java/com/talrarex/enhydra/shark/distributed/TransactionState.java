/*
 * Per-transaction record of the owning thread, the moment the record was created, and a one-way
 * deadlock flag.
 */
package com.talrarex.enhydra.shark.distributed;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

public class TransactionState {

    @Getter
    private final Thread thread;
    @Getter
    private final LocalDateTime startTimestamp;
    /**
     * AtomicBoolean, so a flag set by one thread is seen by others; nothing resets it once set.
     */
    private final AtomicBoolean deadlocked;

    public TransactionState(Thread thread) {
        this.startTimestamp = LocalDateTime.now();
        this.deadlocked = new AtomicBoolean(false);
        this.thread = thread;
    }

    public void markDeadlocked() {
        deadlocked.set(true);
    }

    public boolean isDeadlocked() {
        return deadlocked.get();
    }

}
