/*
 * Presents an ExtendedSharkTransaction as a Shark DODS user transaction, forwarding commit,
 * rollback, release and getDODSTransaction to the wrapped transaction. A restricted flag, fixed at
 * creation, makes commit, rollback and release throw TransactionException before anything is
 * forwarded. The one-argument create always builds a restricted adapter, while the two-argument
 * create restricts it only when allowCommitRollback is false.
 */
package com.valdador.pwfl.transaction.support;

import com.lutris.appserver.server.sql.DBTransaction;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.usertransaction.SharkDODSUserTransaction;
import org.springframework.util.Assert;

public class UserTransactionAdapter extends SharkDODSUserTransaction {

    private ExtendedSharkTransaction transaction;

    private boolean restricted;

    private UserTransactionAdapter(ExtendedSharkTransaction transaction, boolean allowCommitRollback) {
        // The superclass gets the DODS transaction once at construction, while getDODSTransaction
        // below asks the wrapped transaction again on each call.
        super(transaction.getDODSTransaction());
        this.transaction = transaction;
        // Stored inverted, so allowCommitRollback true gives restricted false and lets commit,
        // rollback and release reach the wrapped transaction.
        this.restricted = !allowCommitRollback;
    }

    public static UserTransactionAdapter create(ExtendedSharkTransaction transaction) {
        Assert.notNull(transaction, "Underling transaction must not be null");
        return new UserTransactionAdapter(transaction, false);
    }

    public static UserTransactionAdapter create(ExtendedSharkTransaction transaction, boolean allowCommitRollback) {
        Assert.notNull(transaction, "Underling transaction must not be null");
        return new UserTransactionAdapter(transaction, allowCommitRollback);
    }

    @Override
    public DBTransaction getDODSTransaction() {
        return transaction.getDODSTransaction();
    }

    /**
     * This commit is executed when commit must be by SpringTransactionManager. Normally this is {@code disabled}
     */
    @Override
    public void commit() throws TransactionException {
        restricted();
        transaction.commit();
    }

    /**
     * This rollback is executed when rollback must be by SpringTransactionManager. Normally this is {@code disabled}
     */
    @Override
    public void rollback() throws TransactionException {
        restricted();
        transaction.rollback();
    }

    @Override
    public void release() throws TransactionException {
        restricted();
        transaction.release();
    }

    private void restricted() throws TransactionException {
        // Checked before any forwarding, so a restricted adapter never touches the wrapped
        // transaction.
        if (restricted) {
            throw new TransactionException("Release on UserTransactionAdapter is not allowed. Possible wrong transactional code.");
        }
    }
}
