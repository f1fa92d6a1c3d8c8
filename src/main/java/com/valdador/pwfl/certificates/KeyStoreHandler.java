/*
 * Wraps a java.security.KeyStore of the platform's default type and turns its checked exceptions
 * into the application's runtime exceptions. The store is loaded once in the constructor, either
 * from a stream or empty when the stream is null. After that it is read, changed and written back
 * through the other methods. Certificate lookups and iteration work only on entries that yield a
 * certificate. Adding and removing check alias presence first, so a duplicate or missing alias
 * gives a specific exception rather than silent replacement or a no-op.
 */
package com.valdador.pwfl.certificates;

import com.valdador.pwfl.certificates.exceptions.CertificateSourceException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasPresenceException;
import com.valdador.pwfl.certificates.exceptions.alias.NoSuchAliasException;
import com.valdador.pwfl.certificates.exceptions.keystore.KeystoreAccessException;
import com.valdador.pwfl.certificates.exceptions.keystore.KeystorePasswordException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
class KeyStoreHandler {

    /**
     * Package-level access to the live store. Changes made through it bypass the presence checks
     * below.
     */
    @Getter(AccessLevel.PACKAGE)
    private KeyStore keyStore;


    KeyStoreHandler(InputStream in, char[] password) {
        try {
            // Creating and loading happen together, so every later method can assume a loaded
            // store.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, password);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        } catch (NoSuchAlgorithmException e) {
            throw new KeystoreAccessException("Unknown integrity algorithm for KeyStore", e);
        } catch (CertificateException e) {
            throw new CertificateSourceException("Error while reading certificates from KeyStore", e);
        } catch (IOException e) {
            // A wrong password surfaces as an UnrecoverableKeyException at the root of the cause chain
            Throwable nextThrowable = e;
            // Walks to the deepest cause, however deep the wrapping. Any other IOException is
            // reported as an access failure.
            while (nextThrowable.getCause() != null) {
                nextThrowable = nextThrowable.getCause();
            }
            if (nextThrowable instanceof UnrecoverableKeyException) {
                throw new KeystorePasswordException("Invalid KeyStore password", e);
            }
            throw new KeystoreAccessException("Could not open keystore file", e);
        }
    }

    void saveToStream(OutputStream out, char[] password) {
        try {
            // Writes the entire store to the stream. The caller owns the stream and closes it.
            keyStore.store(out, password);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        } catch (NoSuchAlgorithmException e) {
            throw new KeystoreAccessException("Unknown integrity algorithm for KeyStore", e);
        } catch (CertificateException e) {
            throw new CertificateSourceException("Error while saving certificates to KeyStore", e);
        } catch (IOException e) {
            throw new KeystoreAccessException("Could not save certificates file", e);
        }
    }

    void addCertificateEntry(String alias, Certificate cert, boolean shouldOverride) {
        try {
            // With override off, an existing alias of any entry type is refused. With override on,
            // setCertificateEntry replaces it.
            if (!shouldOverride && keyStore.containsAlias(alias)) {
                throw new AliasPresenceException("Alias " + alias + " already exists in a KeyStore");
            }
            keyStore.setCertificateEntry(alias, cert);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    Map<String, Certificate> getCertificateEntries() {
        try {
            // Presized to the total entry count, which may be larger than the number of
            // certificate entries kept.
            Map<String, Certificate> result = new HashMap<>(keyStore.size());
            forEachCertificateEntry(result::put);
            return result;
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    boolean contains(String alias) {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    boolean exists(Certificate cert) {
        try {
            // Looks up by certificate content, not alias, so it is true if an equal certificate
            // exists under any name.
            return keyStore.getCertificateAlias(cert) != null;
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    Certificate getCertificateEntry(String alias) {
        try {
            return keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    void forEachCertificateEntry(BiConsumer<? super String, ? super Certificate> action) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                // Entries without a certificate are skipped
                if (cert == null) {
                    continue;
                }
                // Runtime exceptions thrown by the action are not caught here. They stop the
                // iteration and reach the caller unchanged.
                action.accept(alias, cert);
            }
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    void removeCertificateEntry(String alias) {
        try {
            // Checked first so that a missing alias raises NoSuchAliasException rather than
            // passing silently to deleteEntry.
            if (!keyStore.containsAlias(alias)) {
                throw new NoSuchAliasException("Alias " + alias + " does not exists in a KeyStore");
            }
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }
}
