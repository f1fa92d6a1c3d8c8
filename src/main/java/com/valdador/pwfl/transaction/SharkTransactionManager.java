package com.valdador.pwfl.transaction;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring transaction manager over Shark transactions; gives access to the Shark transaction bound
 * to the current thread.
 *
 * @see SharkTransactional
 */
public interface SharkTransactionManager extends PlatformTransactionManager {

    /**
     * Whether a Shark transaction is bound to the current thread.
     */
    boolean isSharkTransactionActive();

    /**
     * The Shark transaction bound to the current thread.
     *
     * @throws IllegalStateException when no Shark transaction is active
     */
    SharkTransaction getSharkTransaction() throws IllegalStateException;

    /**
     * The current Shark transaction seen as a user transaction (its commit and rollback stay with
     * the manager).
     */
    UserTransaction getUserTransaction();
}
