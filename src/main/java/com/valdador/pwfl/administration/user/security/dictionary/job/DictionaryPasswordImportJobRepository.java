/*
 * Persistence port for import jobs, working purely in domain objects so callers never see the
 * entity type.
 */
package com.valdador.pwfl.administration.user.security.dictionary.job;

import java.util.Optional;

public interface DictionaryPasswordImportJobRepository {

    Optional<DictionaryPasswordImportJob> findById(Long jobId);

    Optional<DictionaryPasswordImportJob> findLatest();

    Optional<DictionaryPasswordImportJob> findRunning();

    DictionaryPasswordImportJob save(DictionaryPasswordImportJob job);

    DictionaryPasswordImportJob update(DictionaryPasswordImportJob job);

}
