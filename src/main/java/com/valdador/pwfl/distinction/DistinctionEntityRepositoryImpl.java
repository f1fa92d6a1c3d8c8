/*
 * Delegates every call to JpaDistinctionEntityRepository and adds Spring transaction boundaries:
 * queries run read-only, and save, delete and update run read-write. Its single added behaviour
 * turns a missing row in get into DistinctionNotFoundException. DistinctionConfiguration builds it
 * with the Hibernate-backed repository.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.distinction.exception.DistinctionNotFoundException;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
class DistinctionEntityRepositoryImpl implements DistinctionEntityRepository {

    /**
     * Set through the Lombok-generated constructor.
     */
    private final JpaDistinctionEntityRepository jpaDistinctionEntityRepository;

    @Override
    @Transactional(readOnly = true)
    public List<VariableDistinguishTable> getVariableDistinguishTablesForView(Long id) {
        // The Long id is passed through as is, and the Hibernate query compares it as text.
        return jpaDistinctionEntityRepository.findByViewId(id);
    }

    @Override
    @Transactional(readOnly = true)
    public VariableDistinguishTable get(Long id) {
        // A null from the underlying get becomes DistinctionNotFoundException(id), so callers
        // never receive null here.
        return Optional.ofNullable(jpaDistinctionEntityRepository.get(id))
            .orElseThrow(() -> new DistinctionNotFoundException(id));
    }

    @Override
    @Transactional(readOnly = true)
    public List<VariableDistinguishTable> getAll() {
        return jpaDistinctionEntityRepository.getAll();
    }

    @Override
    @Transactional
    public Long save(VariableDistinguishTable distinguishTable) {
        // Returns the Long id reported by the underlying save.
        return jpaDistinctionEntityRepository.save(distinguishTable);
    }

    @Override
    @Transactional
    public void delete(VariableDistinguishTable variableDistinguishTable) {
        jpaDistinctionEntityRepository.delete(variableDistinguishTable);
    }

    @Override
    @Transactional
    public void update(VariableDistinguishTable distinguishTable) {
        jpaDistinctionEntityRepository.update(distinguishTable);
    }

}
