package com.valdador.pwfl.transaction;

/**
 * Shark transaction manager as used inside the engine integration, where the extended transaction
 * (entities, context properties, synchronizations) is needed.
 */
public interface InternalSharkTransactionManager extends SharkTransactionManager {

    @Override
    ExtendedSharkTransaction getSharkTransaction() throws IllegalStateException;
}
