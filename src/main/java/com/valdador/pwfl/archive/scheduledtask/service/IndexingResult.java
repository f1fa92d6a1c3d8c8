/*
 * Counters for one indexing run. They are AtomicLong because pool threads increment them
 * concurrently; add folds another result's counts into this one.
 */
package com.valdador.pwfl.archive.scheduledtask.service;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class IndexingResult {

    private final AtomicLong reindexedDocuments = new AtomicLong();
    private final AtomicLong failedDocuments = new AtomicLong();

    /**
     * Reads each counter of the other result separately, so the pair is not copied atomically.
     */
    public void add(IndexingResult result) {
        reindexedDocuments.addAndGet(result.reindexedDocuments.get());
        failedDocuments.addAndGet(result.failedDocuments.get());
    }

}
