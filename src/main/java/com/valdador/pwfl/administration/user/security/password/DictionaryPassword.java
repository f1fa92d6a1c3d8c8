/*
 * Holds a password only as its digest, for matching against dictionary entries.
 */
package com.valdador.pwfl.administration.user.security.password;

import com.valdador.pwfl.util.Sneaky;

import org.enhydra.shark.utilities.MiscUtilities;

public record DictionaryPassword(String password) {

    public DictionaryPassword(String password) {
        // password() therefore returns the digest, and passing an already digested value digests
        // it again.
        this.password = Sneaky.throwing(() -> MiscUtilities.passwordDigest(password));
    }
}
