/*
 * Passes lookups, additions and deletions straight to the repository; only updates add logic.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class DataFileSyncConfigurationServiceImpl implements DataFileSyncConfigurationService {

    private final DataFileSyncConfigurationRepository repository;

    @Override
    public List<DataFileSyncConfiguration> findAll() {
        return repository.findAll();
    }

    @Override
    public Optional<DataFileSyncConfiguration> findById(Long id) {
        return repository.findById(id);
    }

    @Override
    public DataFileSyncConfiguration addConfiguration(DataFileSyncConfiguration configuration) {
        return repository.save(configuration);
    }

    @Override
    public DataFileSyncConfiguration updateConfiguration(Long id, DataFileSyncConfiguration configuration) {
        DataFileSyncConfiguration updatedConfig = findById(id)
                .orElseThrow(RuntimeException::new);
        updatedConfig.setName(configuration.getName());
        updatedConfig.setTableName(configuration.getTableName());
        updatedConfig.setColumns(configuration.getColumns());
        updatedConfig.setCriteria(configuration.getCriteria());
        updatedConfig.setLastModification(configuration.getLastModification());
        return repository.update(updatedConfig);
    }

    @Override
    public void deleteConfiguration(Long id) {
        repository.delete(id);
    }
}
