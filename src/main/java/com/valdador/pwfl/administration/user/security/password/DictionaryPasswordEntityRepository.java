/*
 * Asks whether a password digest appears in the dictionary store.
 */
package com.valdador.pwfl.administration.user.security.password;

interface DictionaryPasswordEntityRepository {

    boolean exists(DictionaryPassword word);
}
