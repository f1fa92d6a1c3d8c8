/*
 * Read-only transactional entry point for the dictionary lookup. It hands every check to the
 * Hibernate-backed repository.
 */
package com.valdador.pwfl.administration.user.security.password;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Primary because the Hibernate implementation is also a DictionaryPasswordEntityRepository bean,
 * so injecting that type would otherwise be ambiguous.
 */
@Primary
@Repository
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class DictionaryPasswordEntityRepositoryImpl implements DictionaryPasswordEntityRepository {

    private final HibernateDictionaryPasswordEntityRepository hibernateRepository;

    @Override
    @Transactional(readOnly = true)
    public boolean exists(DictionaryPassword word) {
        return this.hibernateRepository.exists(word);
    }
}
