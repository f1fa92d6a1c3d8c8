/*
 * Active maintenance: start time, optional soft period and announcement message id.
 */
package com.valdador.pwfl.maintenance;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nullable;

import lombok.NonNull;

record Maintenance(
    @NonNull Instant enabledSince,
    @Nullable Duration softPeriod,
    @Nullable Long systemMessageId) {

  /**
   * Enabled at 10:00 with five minutes: true at 10:04, false from 10:05; a null period gives
   * false.
   */
  boolean isSoftPeriodEffective(Instant now) {
    return softPeriod != null
        && enabledSince.plus(softPeriod).isAfter(now);
  }
}
