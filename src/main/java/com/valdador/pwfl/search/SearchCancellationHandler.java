/*
 * Tracks cancellation of one search: cancelQuery raises a shared flag and, only while
 * setRunningQuery(true) is in effect, also invokes the stored cancel callback, while
 * throwIfCancelled lets the search code stop at its own checkpoints.
 */
package com.valdador.pwfl.search;

import static java.lang.String.format;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SearchCancellationHandler {

    @Getter
    private final String searchId;
    private final AtomicReference<CancelAction> cancelFunction;
    /**
     * Nothing here resets it, so once set every later throwIfCancelled call throws.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean runningQuery = new AtomicBoolean(false);

    public SearchCancellationHandler(String searchId, CancelAction cancelFunction) {
        this.searchId = searchId;
        this.cancelFunction = new AtomicReference<>(cancelFunction);
    }

    public void throwIfCancelled() {
        if (cancelled.get()) {
            throw new SearchCancelledException(
                    format("Search for id [%s] has been cancelled", searchId)
            );
        }
    }

    public void cancelQuery() {
        // Set before the runningQuery check so the flag is visible to throwIfCancelled even when
        // no query is running or the callback fails.
        cancelled.set(true);
        // Only an active query is cancelled directly; otherwise the flag is picked up by throwIfCancelled
        if (runningQuery.get()) {
            try {
                log.info("Cancelling query for searchId [{}]", searchId);
                cancelFunction.get().cancel();
                log.info("Query for searchId [{}] has been cancelled.", searchId);
            } catch (Exception e) {
                log.warn("Error occurred during query cancellation for searchId [{}]", searchId, e);
            }
        } else {
            log.info("Signaling query cancellation for searchId [{}]", searchId);
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public void setRunningQuery(boolean runningQuery) {
        this.runningQuery.set(runningQuery);
    }

    @FunctionalInterface
    public interface CancelAction {

        void cancel() throws Exception;
    }
}
