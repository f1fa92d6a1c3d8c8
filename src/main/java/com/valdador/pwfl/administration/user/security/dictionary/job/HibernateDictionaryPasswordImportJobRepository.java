/*
 * Hibernate-backed repository for import jobs that converts between the domain object and the
 * package-private entity on every call. Reads run in read-only transactions and writes in
 * read-write ones. Each lookup wraps the base class result in an Optional after mapping, and save
 * and update both rebuild a new entity from the domain object before handing it to the base class.
 */
package com.valdador.pwfl.administration.user.security.dictionary.job;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class HibernateDictionaryPasswordImportJobRepository extends HibernateEditableDao<DictionaryPasswordImportJobEntity, Long> implements DictionaryPasswordImportJobRepository {

    @Override
    @Transactional(readOnly = true)
    public Optional<DictionaryPasswordImportJob> findById(Long jobId) {
        // Optional.ofNullable turns a null result into an empty Optional before mapping.
        return Optional.ofNullable(get(jobId))
                .map(this::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<DictionaryPasswordImportJob> findLatest() {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DictionaryPasswordImportJobEntity.class);
        // Sorts newest createdAt first so the latest job leads the result passed to findOne.
        detachedCriteria.addOrder(Order.desc("createdAt"));
        return Optional.ofNullable(findOne(detachedCriteria))
                .map(this::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<DictionaryPasswordImportJob> findRunning() {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DictionaryPasswordImportJobEntity.class);
        // Matches on the enum constant, stored by name in the status column.
        detachedCriteria.add(Restrictions.eq("status", DictionaryPasswordImportStatus.RUNNING));
        return Optional.ofNullable(findOne(detachedCriteria))
                .map(this::toDomain);
    }

    @Override
    @Transactional
    public DictionaryPasswordImportJob save(DictionaryPasswordImportJob job) {
        DictionaryPasswordImportJobEntity entity = toEntity(job);
        // The returned job is mapped from the entity after saving, so an id assigned during the
        // save shows up in the result; the caller's job object itself is not changed.
        save(entity);
        return toDomain(entity);
    }

    @Override
    @Transactional
    public DictionaryPasswordImportJob update(DictionaryPasswordImportJob job) {
        // The job's id, copied into the entity, selects which row the update targets.
        DictionaryPasswordImportJobEntity entity = toEntity(job);
        update(entity);
        return toDomain(entity);
    }

    /**
     * Both mappers copy the same five fields, so a new field must be added to each or it will be
     * silently dropped.
     */
    private DictionaryPasswordImportJob toDomain(DictionaryPasswordImportJobEntity entity) {
        return DictionaryPasswordImportJob.builder()
                .id(entity.getId())
                .status(entity.getStatus())
                .progress(entity.getProgress())
                .createdAt(entity.getCreatedAt())
                .errorMessage(entity.getErrorMessage())
                .build();
    }

    private DictionaryPasswordImportJobEntity toEntity(DictionaryPasswordImportJob domain) {
        return DictionaryPasswordImportJobEntity.builder()
                .id(domain.getId())
                .status(domain.getStatus())
                .progress(domain.getProgress())
                .createdAt(domain.getCreatedAt())
                .errorMessage(domain.getErrorMessage())
                .build();
    }
}
