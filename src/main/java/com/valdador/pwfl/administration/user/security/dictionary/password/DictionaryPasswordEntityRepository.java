package com.valdador.pwfl.administration.user.security.dictionary.password;

import java.util.List;

/**
 * Storage contract for hashed dictionary passwords; callers pass digests, not plain text.
 */
interface DictionaryPasswordEntityRepository {

    /**
     * Checks whether password exists in DB.
     *
     * @param password to check
     * @return true if password exists, false otherwise
     */
    boolean exists(DictionaryPassword password);

    /**
     * Counts passwords in DB.
     *
     * @return number of stored passwords
     */
    long count();

    /**
     * Add batch of dictionary passwords. All provided dictionary passwords are already hashed process following workflow engine standard.
     *
     * @param batch list of hashed dictionary passwords
     */
    void addBatch(List<String> batch);
}
