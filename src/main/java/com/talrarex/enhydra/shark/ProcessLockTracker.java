/*
 * Tracks which thread holds each process lock and which process each thread is waiting for, so
 * that a wait which would close a cycle back to the current thread is refused with an exception.
 * The lock callbacks update the two maps, and each one also forwards a per-thread diagnostic
 * event. Every public method is synchronized on the tracker, and so is the private walk and event
 * handling they call. As a result, snapshots never see a half-applied event.
 */
package com.talrarex.enhydra.shark;

import com.talrarex.enhydra.shark.exception.ProcessDeadlockException;
import com.valdador.pwfl.enhydra.shark.state.DangerousThreadStateException;
import com.valdador.pwfl.util.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProcessLockTracker {

    /**
     * Maps a process id to the thread that currently holds its lock.
     */
    private final Map<String, Thread> locks = new HashMap<>();
    /**
     * Maps a thread id to the single process id that thread is waiting to lock.
     */
    private final Map<Long, String> awaitingLocks = new HashMap<>();

    /**
     * Diagnostic state is keyed by the id of the thread running the callback, not by the locker
     * argument. An entry exists only while its state is non-empty.
     */
    private final ConcurrentMap<Long, ProcessLockThreadState> threadStates = new ConcurrentHashMap<>();

    /**
     * Copies each thread's state through its snapshot method. Since every mutation runs under the
     * same monitor, the copy is consistent across threads.
     */
    public synchronized Map<Long, ProcessLockThreadState> getThreadStatesSnapshot() {
        return threadStates.entrySet()
                .stream()
                .map(Maps.entryV(ProcessLockThreadState::snapshot))
                .collect(Maps.toMap());
    }

    public synchronized void onLockAcquired(Thread locker, String processId) {
        locks.put(processId, locker);

        // Once the lock is held, the thread no longer waits on anything, so its entry leaves the
        // wait graph.
        awaitingLocks.remove(locker.getId());
        onDiagnosticEvent(threadState -> threadState.onAcquiringProcessLock(processId));
    }

    public synchronized void onLockAwaiting(Thread locker, String processId) {
        // Only the first wait report of a thread is checked for deadlock. Repeated reports, and
        // reports for another process while an entry exists, just update diagnostics.
        if (!awaitingLocks.containsKey(locker.getId())) {
            // The check runs before the entry is stored, so a thrown deadlock leaves no waiting
            // entry and no diagnostic event.
            validateSafeStateOnWaiting(processId);
            awaitingLocks.put(locker.getId(), processId);
        }
        onDiagnosticEvent(threadState -> threadState.onTriggerProcessLockWaiting(processId));
    }

    /**
     * Follows the chain of lock holders and the locks they await; if the chain leads back to the
     * current thread, waiting would deadlock.
     */
    private void validateSafeStateOnWaiting(String processId) {
        String currentProcessId = processId;
        Thread locker;
        List<Thread> walkedLockers = new LinkedList<>();
        // Example: the current thread A holds P1 and waits for P2, which B holds while B waits for
        // P1. The walk goes P2 to B, then P1 to A, and A is the current thread, so it throws. The
        // walk stops when a process has no holder or a holder waits for nothing.
        while (currentProcessId != null) {
            locker = locks.get(currentProcessId);
            if (locker == null) {
                break;
            }
            walkedLockers.add(locker);
            Thread currentThread = Thread.currentThread();
            // If the current thread already holds the requested process itself, this matches on
            // the first step.
            if (locker.equals(currentThread)) {
                ProcessDeadlockLogger.logProcessDeadlock(processId, locks, awaitingLocks, walkedLockers);
                throw new ProcessDeadlockException(String.format("Deadlock attempt occurred by thread (id: %d, name: %s) on process id \"%s\".", currentThread.getId(), currentThread.getName(), processId));
            }
            currentProcessId = awaitingLocks.get(locker.getId());
        }
    }

    public synchronized void onLockUnlock(Thread locker, String processId) {//TODO: Check if locker removed lock by himself and throw exception
        // Removes the entry whoever holds it.
        locks.remove(processId);
        onDiagnosticEvent(threadState -> threadState.onProcessUnlock(processId));
    }

    public synchronized void onLockTimeout(Thread locker, String processId) {
        awaitingLocks.remove(locker.getId());
        // A timed-out wait is recorded in diagnostics with the same event as an unlock.
        onDiagnosticEvent(threadState -> threadState.onProcessUnlock(processId));
    }

    public synchronized void onAllLockUnlock(Thread currentLocker) {
        // Removes entries through the iterator to avoid ConcurrentModificationException. Waiting
        // entries are left untouched.
        Iterator<Map.Entry<String, Thread>> iterator = locks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Thread> entry = iterator.next();
            Thread locker = entry.getValue();
            if (currentLocker.equals(locker)) {
                iterator.remove();
            }
        }
        onDiagnosticEvent(ProcessLockThreadState::onAllProcessesUnlock);
    }

    private void onDiagnosticEvent(Consumer<ProcessLockThreadState> threadStateConsumer) {
        long currentThreadId = Thread.currentThread().getId();
        try {
            ProcessLockThreadState threadState = threadStates.computeIfAbsent(currentThreadId, key -> new ProcessLockThreadState());
            threadStateConsumer.accept(threadState);
            // Empty states are dropped so that idle threads do not accumulate in the map.
            if (threadState.isEmpty()) {
                threadStates.remove(currentThreadId);
            }
        } catch (DangerousThreadStateException e) {
            // This exception reaches the lock caller, after the lock maps have already been
            // updated.
            throw e;
        } catch (Exception e) {
            // Any other failure discards that thread's diagnostic state and only logs it, so
            // locking itself is not affected.
            threadStates.remove(currentThreadId);
            log.warn("Error occurred while logging process lock state", e);
        }
    }
}
