/*
 * Handle for synchronous indexing, closable in try-with-resources without a checked exception.
 */
package com.valdador.pwfl.elastic.service;

public interface IndexingTransaction extends AutoCloseable {
    void commit();

    @Override
    void close();
}
