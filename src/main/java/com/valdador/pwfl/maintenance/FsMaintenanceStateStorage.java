/*
 * Stores maintenance state as JSON in data/maintenance.state under the home directory, with dates
 * written as ISO strings rather than numbers.
 */
package com.valdador.pwfl.maintenance;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class FsMaintenanceStateStorage
    implements MaintenanceStateStorage {
  @NonNull Object lock = new Object[0];
  @NonNull ObjectMapper objectMapper = new ObjectMapper()
      .registerModule(new JavaTimeModule())
      .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

  @NonNull Path resource;

  FsMaintenanceStateStorage(HomeDirectory homeDirectory) {
    this.resource = homeDirectory.path("data/maintenance.state");
  }

  @SneakyThrows
  @Override
  public PersistentState get() {
    // A missing file reads as an all-null state, meaning neither enabled nor scheduled.
    if (!Files.exists(resource)) {
      return new PersistentState();
    }
    return objectMapper.readValue(resource.toFile(), PersistentState.class);
  }

  @SneakyThrows
  @Override
  public PersistentState update(UnaryOperator<PersistentState> stateUpdate) {
    // The read-modify-write runs under the lock so concurrent updates through this instance cannot
    // overwrite each other; the file is rewritten only when record equality shows a change.
    synchronized (lock) {
      var beforeUpdate = get();
      var updated = stateUpdate.apply(beforeUpdate);
      if (!beforeUpdate.equals(updated)) {
        var bytes = objectMapper.writeValueAsBytes(updated);
        Files.write(resource, bytes);
      }
      return updated;
    }
  }
}
