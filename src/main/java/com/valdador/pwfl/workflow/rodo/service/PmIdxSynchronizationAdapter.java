/*
 * Contract for resynchronizing index data of one process by id.
 */
package com.valdador.pwfl.workflow.rodo.service;

public interface PmIdxSynchronizationAdapter {
    void synchronize(String processId);
}
