/*
 * Wraps the DODS database transaction of an ExtendedSharkTransaction as a Shark repository
 * transaction whose commit, rollback and release always throw TransactionException. Repository
 * code can therefore work inside the outer transaction but cannot end it. Instances come only from
 * create, which rejects a null transaction before the private constructor reads its DODS
 * transaction.
 */
package com.valdador.pwfl.transaction.support;

import com.lutris.appserver.server.sql.DBTransaction;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.repositorypersistence.DODSRepositoryTransaction;
import org.springframework.util.Assert;

public class RepositoryTransactionAdapter extends DODSRepositoryTransaction {

    private RepositoryTransactionAdapter(ExtendedSharkTransaction transaction) {
        super(transaction.getDODSTransaction());
    }

    public static RepositoryTransactionAdapter create(ExtendedSharkTransaction transaction) {
        Assert.notNull(transaction, "Underling transaction must not be null");
        return new RepositoryTransactionAdapter(transaction);
    }

    @Override
    public DBTransaction getDODSTransaction() {
        return super.getDODSTransaction();
    }

    @Override
    public void commit() throws TransactionException {
        // Ending the transaction is left to the owner of the ExtendedSharkTransaction, so a call
        // here from repository code fails at once and nothing is committed.
        throw new TransactionException("Commit on RepositoryTransactionAdapter is not allowed. Possible wrong transactional code.");
    }

    @Override
    public void rollback() throws TransactionException {
        throw new TransactionException("Rollback on RepositoryTransactionAdapter is not allowed. Possible wrong transactional code.");
    }

    @Override
    public void release() throws TransactionException {
        throw new TransactionException("Release on RepositoryTransactionAdapter is not allowed. Possible wrong transactional code.");
    }
}
