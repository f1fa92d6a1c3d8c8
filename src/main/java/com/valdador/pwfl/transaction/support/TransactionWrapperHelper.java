package com.valdador.pwfl.transaction.support;

import java.util.function.Supplier;

/**
 * Lets a piece of code take a database connection deliberately while the thread already holds
 * one, which the thread-state checks would otherwise report.
 */
public interface TransactionWrapperHelper {

  <T> T allowDeliberateHikariConnectionAllocation(Supplier<? extends T> supplier);
}
