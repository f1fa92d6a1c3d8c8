/*
 * Mutable retry bookkeeping for an indexing task; outside its package it is built through the
 * Lombok builder, because the all-args constructor is package-private.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
public class IndexProcessesAndActivitiesRetryDto {
    int retryCounter;
    int maxRetry;
    int waitForRetryTime;
    long taskId;
}
