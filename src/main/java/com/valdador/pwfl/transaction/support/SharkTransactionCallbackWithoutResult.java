/*
 * Adapts a void Shark transaction callback to SharkTransactionCallback, so
 * SharkTransactionTemplate.execute can run it and returns null as its result.
 */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * A {@link SharkTransactionCallback} that gives no result.
 */
public abstract class SharkTransactionCallbackWithoutResult implements SharkTransactionCallback<Object> {

    /**
     * Final, so subclasses implement only the void method; its exceptions pass through unchanged.
     */
    @Override
    public final Object doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
        doInSharkTransactionWithoutResult(transaction, status);
        return null;
    }

    public abstract void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception;
}
