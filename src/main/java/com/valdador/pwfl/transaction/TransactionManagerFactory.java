package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Names of the two transaction managers of the Spring context and access to them for code that is
 * not a Spring bean. The Hibernate one is the context's default ("transactionManager"), so plain
 * {@code @Transactional} uses it; {@link SharkTransactional} uses the Shark one.
 */
public final class TransactionManagerFactory {

    public static final String HIBERNATE_TRANSACTION_MANAGER = "transactionManager";

    public static final String SHARK_TRANSACTION_MANAGER = "sharkTransactionManager";

    private TransactionManagerFactory() {
    }

    public static PlatformTransactionManager getHibernateTransactionManager() {
        return (PlatformTransactionManager) SpringContext.getBean(HIBERNATE_TRANSACTION_MANAGER);
    }

    public static SharkTransactionManager getSharkTransactionManager() {
        return (SharkTransactionManager) SpringContext.getBean(SHARK_TRANSACTION_MANAGER);
    }
}
