/*
 * Pass-through helper that calls the supplier directly, without wrapping it in any thread-state
 * context.
 */
package com.valdador.pwfl.transaction.support;

import java.util.function.Supplier;

public class SimulationTransactionWrapperHelperImpl implements TransactionWrapperHelper {

  @Override
  public <T> T allowDeliberateHikariConnectionAllocation(Supplier<? extends T> supplier) {
    return supplier.get();
  }
}
