package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

/**
 * Callbacks on the lifecycle of an extended transaction. Commit ends in either afterCommit or
 * afterCommitError.
 */
public interface SharkTransactionSynchronization {

    /**
     * The method invoked before commit {@link ExtendedSharkTransaction} and returns control to caller for customizing
     * transaction
     *
     * @param extendedSharkTransaction - transaction that will be committed
     */
    void beforeCommit(ExtendedSharkTransaction extendedSharkTransaction);

    /**
     * The method invoked after commit {@link ExtendedSharkTransaction}
     */
    void afterCommit();

    /**
     * The method invoked when some error occurred on commit {@link ExtendedSharkTransaction}. <br>
     * Implementation of this method should check reason of error and try to eliminate it when it will be possible.
     *
     * @param throwable - exception thrown on commit operation
     */
    void afterCommitError(Throwable throwable);

    /**
     * The method invoked before rollback {@link ExtendedSharkTransaction}
     */
    void beforeRollback();

    /**
     * The method invoked after rollback {@link ExtendedSharkTransaction}
     */
    void afterRollback();
}
