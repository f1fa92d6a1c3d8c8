package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.TransactionManagerFactory;

/**
 * Access to the Shark transaction manager of the Spring context for code that is not a bean.
 */
public abstract class SharkTransactionUtils {

  public static SharkTransactionManager getTransactionManager() {
    return TransactionManagerFactory.getSharkTransactionManager();
  }
}
