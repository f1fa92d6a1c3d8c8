/*
 * Passes each repository call unchanged to the Hibernate implementation, and wraps exists in a
 * read-only transaction.
 */
package com.valdador.pwfl.administration.user.security.dictionary.password;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Primary
@Repository
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor_ = @Autowired)
class DictionaryPasswordEntityRepositoryImpl implements DictionaryPasswordEntityRepository {

    HibernateDictionaryPasswordEntityRepository hibernateRepository;

    @Override
    @Transactional(readOnly = true)
    public boolean exists(final DictionaryPassword password) {
        return hibernateRepository.exists(password);
    }

    @Override
    public long count() {
        return hibernateRepository.count();
    }

    @Override
    public void addBatch(final List<String> batch) {
        hibernateRepository.addBatch(batch);
    }

}
