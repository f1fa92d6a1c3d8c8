/*
 * Runs a supplier inside a thread-local call context that permits a redundant Hikari connection.
 * Other settings are copied from the current context, or taken from defaults when none exists.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.enhydra.shark.state.DangerousThreadStateCall;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class TransactionWrapperHelperImpl implements TransactionWrapperHelper {

  @Override
  public <T> T allowDeliberateHikariConnectionAllocation(Supplier<? extends T> supplier) {
    // toBuilder copies the existing context, so only the connection flag changes for the duration
    // of the call.
    return DangerousThreadStateCall.LOCAL.withNewContext(
            DangerousThreadStateCall.LOCAL.currentOptional()
                .orElseGet(() -> DangerousThreadStateCall.builder().build()).toBuilder()
                .allowRedundantHikariConnection(true).build())
        .execute(context -> supplier.get());
  }
}
