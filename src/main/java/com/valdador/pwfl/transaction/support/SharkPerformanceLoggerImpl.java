/*
 * Logs how long a Shark transaction took to the PerformanceLog topic and tags the entry with a
 * warning level. Four thresholds in seconds are read from system properties once, after injection.
 * Each info call splits the duration into minutes and seconds for the message. It then compares
 * the duration against the thresholds, checking the highest first.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;

import java.time.Duration;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j(topic = "PerformanceLog")
@Component
public class SharkPerformanceLoggerImpl implements SharkPerformanceLogger {

  @Autowired
  private SystemPropertiesBean systemProperties;

  /**
   * Thresholds in whole seconds, compared with strict greater-than. They are checked from level 4
   * down to 1, so the first one exceeded decides the tag.
   */
  private long sharkPerformanceLoggingLevel_1;
  private long sharkPerformanceLoggingLevel_2;
  private long sharkPerformanceLoggingLevel_3;
  private long sharkPerformanceLoggingLevel_4;

  @PostConstruct
  private void init() {
    sharkPerformanceLoggingLevel_1 = systemProperties.getLong("Logs.SharkPerformance.TxPeriodWarnThreshold.1");
    sharkPerformanceLoggingLevel_2 = systemProperties.getLong("Logs.SharkPerformance.TxPeriodWarnThreshold.2");
    sharkPerformanceLoggingLevel_3 = systemProperties.getLong("Logs.SharkPerformance.TxPeriodWarnThreshold.3");
    sharkPerformanceLoggingLevel_4 = systemProperties.getLong("Logs.SharkPerformance.TxPeriodWarnThreshold.4");
  }

  @Override
  public void info(Duration duration, long sharkTransactionId) {
    long minutes = duration.toMinutes();
    // Seconds left over after the whole minutes, e.g. 125 s gives 2 minutes 5 seconds.
    long seconds = duration.minusMinutes(minutes).toSeconds();

    log.info("|SharkPerformance| {} Thread: {}, releasing shark transaction: [{}], since committing start: {} minutes {} seconds",
        resolvePerformanceLevel(duration), Thread.currentThread().getName(), sharkTransactionId, minutes, seconds);
  }

  private String resolvePerformanceLevel(Duration duration) {

    // toSeconds drops the fraction, so 10.9 s against a threshold of 10 gives no warning.
    var seconds = duration.toSeconds();
    if (seconds > sharkPerformanceLoggingLevel_4) {
      return "warn4";
    }
    if (seconds > sharkPerformanceLoggingLevel_3) {
      return "warn3";
    }
    if (seconds > sharkPerformanceLoggingLevel_2) {
      return "warn2";
    }
    if (seconds > sharkPerformanceLoggingLevel_1) {
      return "warn1";
    }
    // An empty tag means no threshold was exceeded.
    return "";
  }

}
