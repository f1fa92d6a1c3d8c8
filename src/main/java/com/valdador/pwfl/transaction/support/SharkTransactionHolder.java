/*
 * Holds one ExtendedSharkTransaction with a rollback-only flag that, once set, stays true until
 * clear, which also drops the transaction so getTransaction then returns null.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import org.springframework.util.Assert;

public class SharkTransactionHolder {

    private ExtendedSharkTransaction transaction;
    private boolean roolbackOnly;

    public SharkTransactionHolder(ExtendedSharkTransaction transaction) {
        // A holder always starts with a non-null transaction, and only clear can null it.
        Assert.notNull(transaction, "Transaction must not be null");
        this.transaction = transaction;
    }

    public ExtendedSharkTransaction getTransaction() {
        return transaction;
    }

    public boolean isRollbackOnly() {
        return roolbackOnly;
    }

    public void setRollbackOnly() {
        this.roolbackOnly = true;
    }

    public void clear() {
        roolbackOnly = false;
        transaction = null;
    }
}
