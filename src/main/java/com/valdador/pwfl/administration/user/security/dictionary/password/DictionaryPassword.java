/*
 * Holds a dictionary password as its digest from MiscUtilities.passwordDigest; the plain text
 * passed to the constructor is not kept.
 */
package com.valdador.pwfl.administration.user.security.dictionary.password;

import com.valdador.pwfl.util.Sneaky;

import org.enhydra.shark.utilities.MiscUtilities;

public record DictionaryPassword(String password) {

    public DictionaryPassword(final String password) {
        this.password = Sneaky.throwing(() -> MiscUtilities.passwordDigest(password));
    }
}
