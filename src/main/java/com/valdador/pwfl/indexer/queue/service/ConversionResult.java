/*
 * Holds the outcome of one conversion pass in four lists: the models built, the requests they came
 * from, requests whose target no longer exists, and requests whose conversion threw. All four
 * lists start empty, and the services fill them through the Lombok getters.
 */
package com.valdador.pwfl.indexer.queue.service;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ConversionResult<T extends AbstractDocumentModel> {
    private final List<T> pendingModels;
    private final List<ElasticIndexingRequest> pendingRequests;
    private final List<ElasticIndexingRequest> alreadyInvalidRequests;
    private final List<ElasticIndexingRequest> failedToConvertRequests;

    /**
     * Only the two pending lists get the estimated capacity; the other two start at the default
     * size.
     */
    public ConversionResult(int estimatedSize) {
        pendingModels = new ArrayList<>(estimatedSize);
        pendingRequests = new ArrayList<>(estimatedSize);
        alreadyInvalidRequests = new ArrayList<>();
        failedToConvertRequests = new ArrayList<>();
    }
}
