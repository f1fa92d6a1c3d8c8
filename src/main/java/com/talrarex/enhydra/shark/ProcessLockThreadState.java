/*
 * Tracks, for one thread, the process locks it waits for or holds, from first wait through
 * acquisition to unlock. A lock id enters the list on the first wait or acquire call, a later
 * acquire marks that same entry, and unlock removes it. snapshot gives a point-in-time copy, and
 * every method except the getters locks on the instance.
 */
package com.talrarex.enhydra.shark;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ProcessLockThreadState
{
    private static final Logger log = LoggerFactory.getLogger(ProcessLockThreadState.class);

    /**
     * Set when the object is built; snapshot reuses it, so copies keep the original creation time.
     */
    @Getter
    private Date creationDate = new Date();
    @Getter
    private List<ProcessLockState> activeProcessLocks = new ArrayList<>(2);

    public synchronized ProcessLockThreadState snapshot()
    {
        List<ProcessLockState> activeProcessLocksSnapshot = activeProcessLocks.stream()
                .map(ProcessLockState::snapshot).collect(Collectors.toCollection(ArrayList::new));
        return new ProcessLockThreadState(creationDate, activeProcessLocksSnapshot);
    }

    synchronized void onAcquiringProcessLock(String processId)
    {
        // If a waiting entry exists it is finished in place; otherwise the lock was taken without
        // a recorded wait, and a new entry is created already finished.
        Optional<ProcessLockState> foundProcessLock = activeProcessLocks.stream()
                .filter(processLockState -> processLockState.isAssociatedWith(processId))
                .findFirst();
        if (foundProcessLock.isPresent())
        {
            foundProcessLock.get().markAcquired();
        }
        else
        {
            ProcessLockState newProcessLockState = new ProcessLockState(processId);
            newProcessLockState.markAcquired();
            activeProcessLocks.add(newProcessLockState);
        }
    }

    synchronized void onTriggerProcessLockWaiting(String processId)
    {
        Optional<ProcessLockState> foundProcessLock = activeProcessLocks.stream()
                .filter(processLockState -> processLockState.isAssociatedWith(processId))
                .findFirst();
        // Adding only when absent keeps at most one entry per id, so onProcessUnlock's removeIf
        // removes that single entry.
        if (foundProcessLock.isPresent())
        {
            // already waiting or acquired
        }
        else
        {
            activeProcessLocks.add(new ProcessLockState(processId));
        }
    }


    synchronized void onProcessUnlock(String processId)
    {
        boolean isRemoved = activeProcessLocks
                .removeIf(processLockState -> processLockState.isAssociatedWith(processId));
        if (!isRemoved)
        {
            log.warn("Tried to mark unlocking process [{}] despite not being locked.", processId);
        }
    }

    synchronized void onAllProcessesUnlock()
    {
        activeProcessLocks.clear();
    }

    public synchronized boolean isEmpty()
    {
        return activeProcessLocks.isEmpty();
    }
}
