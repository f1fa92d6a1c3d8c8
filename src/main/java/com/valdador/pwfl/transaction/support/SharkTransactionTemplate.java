package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.SharkTransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Runs a callback in a new Shark transaction of the Shark transaction manager: commits when the
 * callback returns, rolls back when it throws and hands the exception on. A transaction already
 * bound to the thread is suspended meanwhile and resumed afterwards.
 */
public class SharkTransactionTemplate {

    private static final Logger logger = LoggerFactory.getLogger(SharkTransactionTemplate.class);

    private final SharkTransactionManager transactionManager;

    private final DefaultTransactionDefinition definition =
            new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

    public SharkTransactionTemplate() {
        this(SharkTransactionUtils.getTransactionManager());
    }

    public SharkTransactionTemplate(SharkTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public <T> T execute(SharkTransactionCallback<T> callback) throws Exception {
        TransactionStatus status = transactionManager.getTransaction(definition);
        T result;
        try {
            result = callback.doInSharkTransaction(transactionManager.getSharkTransaction(), status);
        } catch (Throwable e) {
            rollbackOnException(status, e);
            throw e;
        }
        transactionManager.commit(status);
        return result;
    }

    private void rollbackOnException(TransactionStatus status, Throwable e) {
        try {
            transactionManager.rollback(status);
        } catch (RuntimeException | Error rollbackException) {
            // The callback's exception is the one handed on; the rollback failure is only logged.
            logger.error("Shark transaction rollback after callback exception failed", rollbackException);
        }
    }
}
