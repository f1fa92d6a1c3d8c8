/*
 * Storage for PersistentState, read whole or changed through an update function.
 */
package com.valdador.pwfl.maintenance;

import java.util.function.UnaryOperator;

interface MaintenanceStateStorage {
  PersistentState get();

  PersistentState update(UnaryOperator<PersistentState> stateUpdate);
}
