/*
 * Storage contract for domain configurations; the service calls update only after findById has
 * found the record.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.List;
import java.util.Optional;

interface DataFileSyncConfigurationRepository {

    List<DataFileSyncConfiguration> findAll();

    Optional<DataFileSyncConfiguration> findById(Long id);

    DataFileSyncConfiguration save(DataFileSyncConfiguration configuration);

    DataFileSyncConfiguration update(DataFileSyncConfiguration configuration);

    void delete(Long id);
}
