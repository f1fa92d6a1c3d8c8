/*
 * Contract for logging a duration together with a Shark transaction id.
 */
package com.valdador.pwfl.transaction.support;

import java.time.Duration;

public interface SharkPerformanceLogger {

  void info(Duration duration, long sharkTransactionId);

}
