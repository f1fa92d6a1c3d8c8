package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * Code run by {@link SharkTransactionTemplate} with the Shark transaction it opened.
 */
public interface SharkTransactionCallback<T> {

    T doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception;
}
