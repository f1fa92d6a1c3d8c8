/*
 * Tracks whether maintenance is enabled, with an optional five-minute soft period, or scheduled
 * for a later time, with an optional message shown as a window system message. The public state
 * changes run under lock and persist the new values through MaintenanceStateStorage, which the
 * constructor reads back when the experimental feature is on. Static accessors expose the bean's
 * status to code outside Spring.
 */
package com.valdador.pwfl.maintenance;

import com.google.common.base.Suppliers;
import com.valdador.pwfl.administration.systemMessage.SystemMessage;
import com.valdador.pwfl.administration.systemMessage.SystemMessageService;
import com.valdador.pwfl.administration.systemMessage.SystemMessageType;
import com.valdador.pwfl.config.server.ServerConfig;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.SpringContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MaintenanceMode {
  /**
   * Guards the state changes; Java monitors are reentrant, so enable and schedule can call cancel
   * while holding it.
   */
  @NonNull Object lock = new Object[0];
  private static final Duration SOFT_PERIOD = Duration.ofMinutes(5);

  TaskScheduler taskExecutor;
  SystemMessageService systemMessageService;
  MaintenanceStateStorage maintenanceStateStorage;

  /**
   * Null means maintenance is off; volatile so enabled() and status() can read it without the
   * lock.
   */
  @NonFinal
  volatile
  Maintenance maintenance;
  @NonFinal
  volatile
  ScheduledMaintenance scheduled;
  @NonFinal
  volatile
  String maintenanceMessage;

  MaintenanceMode(
      Experimental experimental,
      ServerConfig serverConfig,
      TaskScheduler taskExecutor,
      SystemMessageService systemMessageService,
      MaintenanceStateStorage maintenanceStateStorage
  ) {
    this.taskExecutor = taskExecutor;
    this.systemMessageService = systemMessageService;
    this.maintenanceStateStorage = maintenanceStateStorage;

    // Without the experimental feature, stored state is ignored and the mode starts disabled.
    if (experimental.hasFeature(ExperimentalFeature.MAINTENANCE_MODE)) {
      restorePersistentState(serverConfig, maintenanceStateStorage);
    }
  }

  private void restorePersistentState(
      ServerConfig serverConfig,
      MaintenanceStateStorage maintenanceStateStorage) {
    var persistentState = maintenanceStateStorage.get();
    log.info("Restoring persistent maintenance mode state {}", persistentState);
    if (persistentState.enabledSince() != null) {
      // enable creates a new system message from the stored text; the record is then rebuilt with
      // the stored start time and no soft period, and saved.
      enable(persistentState.message(), false);
      maintenance = new Maintenance(persistentState.enabledSince(), null, maintenance.systemMessageId());
      savePersistentState();
    } else if (persistentState.scheduledAt() != null) {
      schedule(persistentState.scheduledAt(), persistentState.message());
    }

    if (serverConfig.properties().maintenance().enableOnRestart()) {
      if (!enabled()) {
        log.info("Enabling maintenance mode after restart on manual request `enableOnRestart`");
        enable(null, false);
      }
      // The flag is cleared in the server config so the forced enable applies to one restart only.
      serverConfig.update(serverProperties ->
          serverProperties.with(maintenance ->
              maintenance.withEnableOnRestart(false)
          )
      );
    }
  }

  public boolean enabled() {
    return maintenance != null;
  }

  public Optional<Instant> scheduled() {
    return Optional.ofNullable(scheduled).map(ScheduledMaintenance::time);
  }

  public void enable() {
    enable(null);
  }

  public void enable(@Nullable String message) {
    enable(message, true);
  }

  private void enable(@Nullable String message, boolean withSoftPeriod) {
    synchronized (lock) {
      // A second enable keeps the existing start time, soft period and message.
      if (enabled()) {
        return;
      }

      log.info("Enabling maintenance mode");
      // Drops any pending schedule so it is not left stored alongside the enabled state.
      cancel();

      // The window message runs from now for SOFT_PERIOD; a blank message creates none and leaves
      // the id null.
      var systemMessageId = createSystemMessage(message, Instant.now(), SOFT_PERIOD);
      // Only the public enable methods, including scheduled activation, grant the soft period.
      maintenance = new Maintenance(Instant.now(), withSoftPeriod ? SOFT_PERIOD : null, systemMessageId);
      maintenanceMessage = message;
      savePersistentState();
    }
  }

  public void disable() {
    synchronized (lock) {
      var $maintenance = maintenance;
      if ($maintenance == null) {
        return;
      }
      log.info("Disabling maintenance mode");

      deleteSystemMessage($maintenance.systemMessageId());

      maintenance = null;
      maintenanceMessage = null;
      savePersistentState();
    }
  }

  public void schedule(@NonNull Instant time, @Nullable String message) {
    synchronized (lock) {
      log.info("Scheduling maintenance mode activation on {}", time);
      cancel();

      scheduled = new ScheduledMaintenance(
          taskExecutor.schedule(() -> enable(message), time),
          time,
          message
      );
      savePersistentState();
    }
  }

  public void cancel() {
    synchronized (lock) {
      if (scheduled != null) {
        log.info("Cancelling scheduled maintenance mode at {}", scheduled.time());

        scheduled.cancel();
        scheduled = null;
        savePersistentState();
      }
    }
  }

  private void savePersistentState() {
    // The message comes from the schedule if there is one, otherwise from active maintenance; e.g.
    // enabled with message A and then scheduled with B stores B.
    maintenanceStateStorage.update(maintenanceState -> maintenanceState
        .withEnabledSince(maintenance != null ? maintenance.enabledSince() : null)
        .withSystemMessageId(maintenance != null ? maintenance.systemMessageId() : null)
        .withScheduledAt(scheduled != null ? scheduled.time() : null)
        .withMessage(scheduled != null ? scheduled.message() : maintenance != null ? maintenanceMessage : null)
    );
  }

  private Long createSystemMessage(String message, Instant time, Duration duration) {
    if (!StringUtils.hasText(message)) {
      return null;
    }
    return systemMessageService.save(
        SystemMessage.builder()
            .message(message)
            .messageType(SystemMessageType.WINDOW)
            .enabled(true)
            .startDate(Date.from(time))
            .finishDate(Date.from(time.plus(duration)))
            .afterLogin(false)
            .build()
    );
  }

  private void deleteSystemMessage(Long messageId) {
    // Does nothing for a null id or when get returns null, because map turns a null result into an
    // empty Optional.
    Optional.ofNullable(messageId)
        .map(systemMessageService::get)
        .ifPresent(systemMessageService::delete);
  }

  /**
   * Looks the bean up in the Spring context on first use and reuses it afterwards.
   */
  private static final Supplier<MaintenanceMode> accessor = Suppliers.memoize(
      () -> SpringContext.getBean(MaintenanceMode.class)
  );

  public static MaintenanceMode getInstance() {
    return accessor.get();
  }

  public static boolean isActive() {
    return MaintenanceMode.getInstance().enabled();
  }

  public static Status status() {
    // Read once into a local so the null check and the soft-period check use the same value.
    var maintenance = MaintenanceMode.getInstance().maintenance;
    if (maintenance == null) {
      return Status.DISABLED;
    }

    return maintenance.isSoftPeriodEffective(Instant.now()) ? Status.ENABLED_SOFT : Status.ENABLED;
  }

  public static enum Status {
    ENABLED,
    /**
     * ENABLED_SOFT lasts only through the soft period; enabling with no soft period reports
     * ENABLED at once.
     */
    ENABLED_SOFT,
    DISABLED
  }
}
