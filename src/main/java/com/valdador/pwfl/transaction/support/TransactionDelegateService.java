/*
 * Base for services that forward calls to one of two implementations of T. The Shark one is chosen
 * while a Shark transaction is active, the Hibernate one otherwise. setProperties must run before
 * delegate, because the manager is null until then.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.SharkTransactionManager;

import org.springframework.util.Assert;

public abstract class TransactionDelegateService<T> {

  private T hibernate;
  private T shark;
  private SharkTransactionManager transactionManager;

  public void setProperties(T hibernate, T shark, SharkTransactionManager transactionManager) {
    // All three arguments are required; passing null raises IllegalArgumentException.
    Assert.notNull(hibernate, "[Assertion failed] - this argument is required; it must not be null");
    Assert.notNull(shark, "[Assertion failed] - this argument is required; it must not be null");
    Assert.notNull(transactionManager, "[Assertion failed] - this argument is required; it must not be null");
    this.hibernate = hibernate;
    this.shark = shark;
    this.transactionManager = transactionManager;
  }

  /**
   * The choice is made on every call, so the same service switches as transactions begin and end.
   */
  protected T delegate() {
    if (transactionManager.isSharkTransactionActive()) {
      return shark;
    } else {
      return hibernate;
    }
  }

}
