/*
 * Serialized maintenance state; the no-argument default, all fields null, means neither enabled
 * nor scheduled.
 */
package com.valdador.pwfl.maintenance;

import java.time.Instant;

import javax.annotation.Nullable;

import lombok.With;

@With
record PersistentState(
    @Nullable Instant enabledSince,
    @Nullable Instant scheduledAt,
    @Nullable String message,
    @Nullable Long systemMessageId) {

  PersistentState() {
    this(null, null, null, null);
  }
}
