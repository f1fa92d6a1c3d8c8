package com.valdador.pwfl.administration.user.security.dictionary.password;

import com.valdador.pwfl.administration.user.security.password.DictionaryPasswordLoadState;

/**
 * Dictionary of hashed passwords, filled once by a background import and then used for lookups.
 */
public interface DictionaryPasswordService {

    /**
     * Checks if dictionary contains password.
     *
     * @param password to check
     * @return true if password exists in dictionary, false otherwise
     */
    boolean exists(DictionaryPassword password);

    /**
     * Get status of loading dictionary passwords.
     *
     * @return state of loading dictionary passwords
     */
    DictionaryPasswordLoadState getLoadState();

    /**
     * Loads dictionary passwords into DB.
     */
    void load();

    /**
     * Method used to cancel loading dictionary passwords on shutdown.
     */
    void onShutdown();

}
