/*
 * Implements every SharkTransactionSynchronization callback as a no-op, so a subclass overrides
 * only the callbacks it needs, and an afterCommitError left unoverridden ignores the commit error.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

public class SharkTransactionSynchronizationAdapter implements SharkTransactionSynchronization {

    @Override
    public void beforeCommit(ExtendedSharkTransaction sharkTransaction) {
    }

    @Override
    public void afterCommit() {
    }

    @Override
    public void afterCommitError(Throwable throwable) {
    }

    @Override
    public void beforeRollback() {
    }

    @Override
    public void afterRollback() {
    }
}
