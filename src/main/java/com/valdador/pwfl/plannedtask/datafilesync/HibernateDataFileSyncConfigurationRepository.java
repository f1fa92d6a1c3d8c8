/*
 * Persists data-file sync configurations through Hibernate. The injected mapper converts between
 * the domain object and the entity on every call, and each method delegates to a method inherited
 * from the DAO base class. Every public method runs in a transaction, so the lookup and the
 * mapping happen inside the same session.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class HibernateDataFileSyncConfigurationRepository
        extends HibernateEditableDao<DataFileSyncConfigurationEntity, Long>
        implements DataFileSyncConfigurationRepository {

    private final DataFileSyncConfigurationPersistenceMapper mapper;

    @Override
    @Transactional
    public List<DataFileSyncConfiguration> findAll() {
        return getAll().stream()
                .map(mapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public Optional<DataFileSyncConfiguration> findById(Long id) {
        // An unknown id gives an empty Optional instead of an exception.
        return Optional.ofNullable(get(id))
                .map(mapper::toDomain);
    }

    @Override
    @Transactional
    public DataFileSyncConfiguration save(DataFileSyncConfiguration configuration) {
        DataFileSyncConfigurationEntity dataFileSyncConfigurationEntity = mapper.toEntity(configuration);
        // This call resolves to the inherited overload that takes the entity type, not to this
        // method. The result is mapped from that same entity instance, so any state the inherited
        // save writes onto it shows up in the returned object.
        save(dataFileSyncConfigurationEntity);
        return mapper.toDomain(dataFileSyncConfigurationEntity);
    }

    @Override
    @Transactional
    public DataFileSyncConfiguration update(DataFileSyncConfiguration configuration) {
        DataFileSyncConfigurationEntity dataFileSyncConfigurationEntity = mapper.toEntity(configuration);
        update(dataFileSyncConfigurationEntity);
        return mapper.toDomain(dataFileSyncConfigurationEntity);
    }

    @Override
    @Transactional
    public void delete(Long id) {
        // An id with no stored row is ignored without error.
        DataFileSyncConfigurationEntity persisted = get(id);
        if (persisted != null) {
            delete(persisted);
        }
    }

}
