/*
 * Pending maintenance activation; cancel passes false, so an activation already running is not
 * interrupted.
 */
package com.valdador.pwfl.maintenance;

import java.time.Instant;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.Nullable;

import lombok.NonNull;

record ScheduledMaintenance(
    @NonNull ScheduledFuture<?> future,
    @NonNull Instant time,
    @Nullable String message) {

  void cancel() {
    future.cancel(false);
  }
}
