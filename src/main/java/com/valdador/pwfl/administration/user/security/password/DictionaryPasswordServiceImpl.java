/*
 * Passes each check straight to the repository, which Spring resolves to the primary, read-only
 * transactional implementation, and returns its answer unchanged.
 */
package com.valdador.pwfl.administration.user.security.password;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class DictionaryPasswordServiceImpl implements DictionaryPasswordService {

    private final DictionaryPasswordEntityRepository dictionaryPasswordEntityRepository;

    @Override
    public boolean exists(DictionaryPassword password) {
        return this.dictionaryPasswordEntityRepository.exists(password);
    }
}
