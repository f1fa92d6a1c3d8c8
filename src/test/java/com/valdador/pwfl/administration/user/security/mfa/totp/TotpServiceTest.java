/*
 * Points the home directory at a temporary folder and has TotpService create an encrypted TOTP
 * secret. The test decrypts the secret with TextCipher and computes the current code with the
 * aerogear Totp class. validateCodeForUser must accept that code for a user holding the encrypted
 * secret. It must refuse a different code, an empty code and a user whose secret is null, and
 * validateCode must refuse a secret that is not encrypted.
 */
package com.valdador.pwfl.administration.user.security.mfa.totp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.nio.file.Path;

import org.jboss.aerogear.security.otp.Totp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockServletContext;

/**
 * MFA by TOTP: the secret is stored encrypted (key in the home directory), the code of the
 * authenticator app for that secret is accepted, a wrong or missing code or a user without a secret
 * is refused.
 */
class TotpServiceTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void homeDirectory() {
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        HomeDirectory.resolve(new MockServletContext()).getHomeDirectory();
    }

    @AfterAll
    static void clear() {
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void acceptsTheAppCodeOfTheStoredSecretOnly() throws Exception {
        TotpService service = new TotpService();
        String stored = service.generateSecretEncrypted();
        String secret = TextCipher.decrypt(stored);
        assertNotEquals(secret, stored);

        User user = new User();
        user.setUserName("jkowalski");
        user.setMfaSecret(stored);
        // This is the code an authenticator app would show now for this secret.
        String code = new Totp(secret).now();

        assertTrue(service.validateCodeForUser(code, user));
        // Picks a wrong code that cannot equal the real one: "111111" when the real code happens
        // to be "000000".
        assertFalse(service.validateCodeForUser(code.equals("000000") ? "111111" : "000000", user));
        assertFalse(service.validateCodeForUser("", user));
        // An undecryptable secret gives false instead of an exception.
        assertFalse(service.validateCode(code, "not-an-encrypted-secret"));

        user.setMfaSecret(null);
        assertFalse(service.validateCodeForUser(code, user));
    }
}
