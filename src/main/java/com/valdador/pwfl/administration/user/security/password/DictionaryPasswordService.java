/*
 * Service view of the dictionary check: true when the password is listed.
 */
package com.valdador.pwfl.administration.user.security.password;

public interface DictionaryPasswordService {

    boolean exists(DictionaryPassword password);
}
