/*
 * Points the home directory at a temporary folder, encrypts a password with DesEncrypter, sets the
 * result on a Domain and reads it back through getDecryptedPassword. It also checks a null value
 * and a value that is not ciphertext.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.struts.action.util.DesEncrypter;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockServletContext;

/**
 * The LDAP domain user's password is stored encrypted (key in the home directory) and read back in
 * plain text for binding to the directory; garbage is not taken for a password.
 */
class DomainPasswordTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void homeDirectory() {
        // Set before resolve so that the key is looked up in the temporary folder; the property is
        // cleared after all tests.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        HomeDirectory.resolve(new MockServletContext()).getHomeDirectory();
    }

    @AfterAll
    static void clear() {
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void storedPasswordIsEncryptedAndReadBackForTheDirectory() {
        String stored = new DesEncrypter().encrypt("s3cret!");
        assertNotEquals("s3cret!", stored);
        // Encrypting the same text twice gives different strings, so stored values cannot be
        // compared for equality.
        assertNotEquals(stored, new DesEncrypter().encrypt("s3cret!"));

        Domain domain = new Domain();
        domain.setDomainUserPassword(stored);
        assertEquals("s3cret!", domain.getDecryptedPassword());

        domain.setDomainUserPassword(null);
        assertNull(domain.getDecryptedPassword());
        domain.setDomainUserPassword("AAAA");
        // Text that does not decrypt raises IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException.class, domain::getDecryptedPassword);
    }
}
