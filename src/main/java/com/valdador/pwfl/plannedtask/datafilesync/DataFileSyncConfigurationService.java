/*
 * Operations on data file sync configurations; updateConfiguration takes the target id apart from
 * the new values.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.List;
import java.util.Optional;

public interface DataFileSyncConfigurationService {

    List<DataFileSyncConfiguration> findAll();

    Optional<DataFileSyncConfiguration> findById(Long id);

    DataFileSyncConfiguration addConfiguration(DataFileSyncConfiguration configuration);

    DataFileSyncConfiguration updateConfiguration(Long id, DataFileSyncConfiguration configuration);

    void deleteConfiguration(Long id);
}
