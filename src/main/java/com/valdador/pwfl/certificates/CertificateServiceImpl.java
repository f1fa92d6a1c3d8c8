/*
 * Manages certificates in the running JRE's trust store and converts certificates between streams,
 * keystores and PEM text. Entries the application adds are kept apart from built-in ones by an
 * alias prefix: callers pass bare aliases, which are prefixed on write and stripped again on read.
 * Each operation on the system store loads the file fresh into a KeyStoreHandler, works on it in
 * memory, and (for changes) writes the whole store back. Nothing is cached between calls.
 * Successful imports and removals set a flag telling callers that a restart is needed before the
 * new trust settings apply.
 */
package com.valdador.pwfl.certificates;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.certificates.exceptions.CertificateSourceException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasFormatException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasPresenceException;
import com.valdador.pwfl.certificates.exceptions.alias.NoSuchAliasException;
import com.valdador.pwfl.certificates.exceptions.keystore.KeystoreAccessException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@Provides(CertificateService.class)
public class CertificateServiceImpl implements CertificateService {

    /**
     * Marks an alias as application-owned. Every custom alias is stored as this prefix plus the
     * caller's name, and any alias lacking it counts as a system alias.
     */
    static final String ALIAS_PREFIX = "pwfl_";

    /**
     * Platform line separator used both for MIME line breaks and around the PEM armour lines, so
     * exported text matches the host's line endings.
     */
    private static final byte[] LINE_SEPARATOR = System.lineSeparator().getBytes();

    /**
     * Used both to load and to save the system keystore, so a store saved here can be reopened
     * with the same value.
     */
    private static final char[] SYSTEM_KEYSTORE_PASSWORD = "changeit".toCharArray();

    /**
     * Matches any run of characters other than ASCII letters, digits, underscore, hyphen and
     * parentheses. Validation rejects an alias if any match exists, and trimming deletes all
     * matches.
     */
    private static final Pattern INVALID_ALIAS_CHARS_REGEX = Pattern.compile("[^a-zA-Z_0-9\\-\\(\\)]+");

    /**
     * Per-instance and in memory only. Once set to true, no shown code clears it.
     */
    private boolean isRestartRequired = false;


    @Override
    public boolean isRestartRequired() {
        return this.isRestartRequired;
    }

    /**
     * Called only after a successful save, so a failed import or removal leaves the flag
     * unchanged.
     */
    private void markChange() {
        this.isRestartRequired = true;
    }


    //////////////////////////////////////////////////////////////
    // Import from various sources into system keystore
    //////////////////////////////////////////////////////////////


    public void importCertificatesFromKeyStore(InputStream in, char[] password, boolean shouldOverride) {
        // Entries whose prefixed alias is invalid are skipped silently. If override is off and an
        // alias already exists, the AliasPresenceException stops the loop before the save, so no
        // entry from this call is written.
        log.info("Importing certificates from KeyStore (override = {})", shouldOverride);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        KeyStoreHandler inputKeyStore = new KeyStoreHandler(in, password);

        inputKeyStore.forEachCertificateEntry((alias, cert) -> {
            String prefixedAlias = ALIAS_PREFIX + alias;
            if (isCustomAliasValid(prefixedAlias)) {
                systemKeyStore.addCertificateEntry(prefixedAlias, cert, shouldOverride);
            }
        });
        saveSystemKeyStore(systemKeyStore);
        markChange();
    }

    @Override
    public void importCertificateFromStream(String alias, InputStream in, boolean shouldOverride) {
        try {
            log.info("Importing certificate from stream with alias {} (override = {})", alias, shouldOverride);
            KeyStoreHandler systemKeyStore = loadSystemKeyStore();
            // Reads one X.509 certificate from the stream. Parsing happens before alias
            // validation, so a bad certificate is reported even when the alias is also bad.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate cert = certificateFactory.generateCertificate(in);

            String prefixedAlias = ALIAS_PREFIX + alias;
            // Unlike the bulk imports, a single invalid alias is an error, not a skip.
            validateCustomAlias(prefixedAlias);
            systemKeyStore.addCertificateEntry(prefixedAlias, cert, shouldOverride);
            saveSystemKeyStore(systemKeyStore);
            markChange();
        } catch (CertificateException e) {
            throw new CertificateSourceException("Could not parse certificate from stream", e);
        }
    }

    @Override
    public void importCertificates(Map<String, Certificate> certs, boolean shouldOverride) {
        log.info("Importing certificates from a map (override = {})", shouldOverride);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        // As with the keystore import, invalid aliases are skipped and a duplicate without
        // override aborts before anything is saved.
        certs.forEach((alias, cert) -> {
            String prefixedAlias = ALIAS_PREFIX + alias;
            if (isCustomAliasValid(prefixedAlias)) {
                systemKeyStore.addCertificateEntry(prefixedAlias, cert, shouldOverride);
            }
        });
        saveSystemKeyStore(systemKeyStore);
        markChange();
    }

    @Override
    public void importCertificate(String alias, Certificate cert, boolean shouldOverride) {
        log.info("Importing certificate with alias {} (override = {})", alias, shouldOverride);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        String prefixedAlias = ALIAS_PREFIX + alias;
        validateCustomAlias(prefixedAlias);
        systemKeyStore.addCertificateEntry(prefixedAlias, cert, shouldOverride);
        saveSystemKeyStore(systemKeyStore);
        markChange();
    }


    //////////////////////////////////////////////////////////////
    // Read from input streams
    //////////////////////////////////////////////////////////////


    @Override
    public Map<String, Certificate> readCertificatesFromKeyStore(InputStream in, char[] password) {
        log.info("Reading certificates from KeyStore");
        // The input keystore's aliases are returned as-is, with no prefix handling or validation.
        KeyStoreHandler inputKeyStore = new KeyStoreHandler(in, password);
        return inputKeyStore.getCertificateEntries();
    }

    @Override
    public Certificate readCertificateFromStream(InputStream in) {
        log.info("Reading certificate from stream");
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificate(in);
        } catch (CertificateException e) {
            throw new CertificateSourceException("Could not parse certificate from stream", e);
        }
    }


    //////////////////////////////////////////////////////////////
    // Export
    //////////////////////////////////////////////////////////////


    @Override
    public void exportCertificatesToKeyStore(Map<String, Certificate> certs, OutputStream out, char[] password) {
        log.info("Exporting certificates to KeyStore");
        // A null stream makes KeyStore.load create an empty store. The same password then protects
        // the integrity of the written output.
        KeyStoreHandler outputKeyStore = new KeyStoreHandler(null, password);

        // Aliases are written unprefixed. Override is on, since the fresh store has no prior
        // entries to protect.
        certs.forEach((alias, cert) -> outputKeyStore.addCertificateEntry(alias, cert, true));
        outputKeyStore.saveToStream(out, password);
    }

    @Override
    public void exportCertificateToStream(Certificate cert, OutputStream out) {
        log.info("Exporting certificate to stream");
        // MIME encoding wraps the Base64 body at 64 characters per line, the usual PEM layout. No
        // separator is written after the END line.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, LINE_SEPARATOR);
        try {
            out.write("-----BEGIN CERTIFICATE-----".getBytes());
            out.write(LINE_SEPARATOR);
            out.write(encoder.encode(cert.getEncoded()));
            out.write(LINE_SEPARATOR);
            out.write("-----END CERTIFICATE-----".getBytes());
            out.flush();
        } catch (IOException e) {
            throw new ServiceException("Could not write data to stream", e);
        } catch (CertificateEncodingException e) {
            throw new CertificateSourceException("Could not encode certificate", e);
        }
    }


    //////////////////////////////////////////////////////////////
    // Get
    //////////////////////////////////////////////////////////////


    @Override
    public Map<String, Certificate> getCertificates() {
        log.info("Loading custom certificates from system KeyStore");
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        Map<String, Certificate> resultMap = new HashMap<>();

        systemKeyStore.forEachCertificateEntry((alias, cert) -> {
            // Only prefixed aliases with a valid remainder are returned, for example "pwfl_my-ca"
            // becomes "my-ca". A prefixed alias with invalid characters appears neither here nor
            // in getSystemCertificates.
            if (isCustomAliasValid(alias)) {
                String unprefixedAlias = alias.substring(ALIAS_PREFIX.length());
                resultMap.put(unprefixedAlias, cert);
            }
        });
        return resultMap;
    }

    @Override
    public Map<String, Certificate> getSystemCertificates() {
        log.info("Loading system certificates from system KeyStore");
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        Map<String, Certificate> resultMap = new HashMap<>();

        systemKeyStore.forEachCertificateEntry((alias, cert) -> {
            // Any unprefixed alias counts, whatever characters it contains.
            if (isSystemAlias(alias)) {
                resultMap.put(alias, cert);
            }
        });
        return resultMap;
    }

    @Override
    public Certificate getCertificate(String alias) {
        log.info("Loading custom certificate with alias {} from system KeyStore", alias);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        String prefixedAlias = ALIAS_PREFIX + alias;
        validateCustomAlias(prefixedAlias);
        // Returns null when no entry has that alias, since KeyStore.getCertificate does so. An
        // invalid alias throws AliasFormatException before any lookup.
        return systemKeyStore.getCertificateEntry(prefixedAlias);
    }

    @Override
    public Certificate getSystemCertificate(String alias) {
        log.info("Loading system certificate with alias {} from system keyStore", alias);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        validateSystemAlias(alias);
        return systemKeyStore.getCertificateEntry(alias);
    }


    //////////////////////////////////////////////////////////////
    // Rename
    //////////////////////////////////////////////////////////////


    @Override
    public void renameCertificate(String alias, String newAlias) {
        log.info("Trying to rename certificate alias from {} to {}", alias, newAlias);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        String prefixedAlias = ALIAS_PREFIX + alias;
        // Both names are validated before the store is touched, so a bad new name never removes
        // the old entry.
        validateCustomAlias(prefixedAlias);
        String prefixedNewAlias = ALIAS_PREFIX + newAlias;
        validateCustomAlias(prefixedNewAlias);

        Certificate cert = systemKeyStore.getCertificateEntry(prefixedAlias);
        if (cert == null) {
            throw new NoSuchAliasException("Certificate with alias " + alias + " does not exists");
        }
        if (systemKeyStore.getCertificateEntry(prefixedNewAlias) != null) {
            throw new AliasPresenceException("Certificate with new alias " + newAlias + " already exists");
        }
        // Removal comes before adding so that only the new alias remains. Override is on because
        // the absence of the new alias was checked just above.
        systemKeyStore.removeCertificateEntry(prefixedAlias);
        systemKeyStore.addCertificateEntry(prefixedNewAlias, cert, true);
        saveSystemKeyStore(systemKeyStore);
    }


    //////////////////////////////////////////////////////////////
    // Remove
    //////////////////////////////////////////////////////////////


    @Override
    public void removeCertificate(String alias) {
        log.info("Trying to remove custom certificate with alias {}", alias);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        String prefixedAlias = ALIAS_PREFIX + alias;
        validateCustomAlias(prefixedAlias);
        // Throws NoSuchAliasException when the alias is absent, and then the file is not
        // rewritten.
        systemKeyStore.removeCertificateEntry(prefixedAlias);
        saveSystemKeyStore(systemKeyStore);
        markChange();
    }


    //////////////////////////////////////////////////////////////
    // System KeyStore util
    //////////////////////////////////////////////////////////////


    private File getSystemKeyStoreFile() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null) {
            throw new KeystoreAccessException("Could not locate current JRE path (java.home property)");
        }
        String sep = File.separator;
        // Looks under java.home/lib/security and prefers jssecacerts over cacerts when both exist.
        File dir = new File(javaHome + sep + "lib" + sep + "security" + sep);
        File certFile = new File(dir, "jssecacerts");
        if (certFile.exists()) {
            return certFile;
        }
        certFile = new File(dir, "cacerts");
        if (certFile.exists()) {
            return certFile;
        }
        throw new KeystoreAccessException("Could not find system KeyStore");
    }

    KeyStoreHandler loadSystemKeyStore() {
        // KeyStoreHandler turns its own load errors into runtime exceptions. So past
        // FileNotFoundException, the only IOException left here comes from closing the stream.
        try (InputStream in = new FileInputStream(getSystemKeyStoreFile())) {
            return new KeyStoreHandler(in, SYSTEM_KEYSTORE_PASSWORD);
        } catch (FileNotFoundException e) {
            throw new KeystoreAccessException("Could not open system certificates file", e);
        } catch (IOException e) {
            throw new KeystoreAccessException("Could not close system certificates file", e);
        }
    }

    void saveSystemKeyStore(KeyStoreHandler keyStore) {
        log.info("Saving changes to system KeyStore");
        // Opening a FileOutputStream truncates the file at once. The store is then fully rewritten
        // from the in-memory copy, which is why every change first loads the current file.
        try (OutputStream out = new FileOutputStream(getSystemKeyStoreFile())) {
            keyStore.saveToStream(out, SYSTEM_KEYSTORE_PASSWORD);
        } catch (FileNotFoundException e) {
            throw new KeystoreAccessException("Could not open system certificates file", e);
        } catch (IOException e) {
            throw new KeystoreAccessException("Could not close system certificates file", e);
        }
    }


    //////////////////////////////////////////////////////////////
    // Aliases validation
    //////////////////////////////////////////////////////////////


    @Override
    public boolean isAliasValid(String alias) {
        // The empty string is rejected explicitly because the regex finds nothing in it. For
        // example, "my ca" fails on the space and "ca(1)" passes. A null alias throws
        // NullPointerException.
        return !alias.isEmpty() && !INVALID_ALIAS_CHARS_REGEX.matcher(alias).find(0);
    }

    @Override
    public boolean isCustomAliasValid(String alias) {
        // For example, "pwfl_root-1" has its prefix stripped to "root-1" and is valid, while
        // "pwfl_" leaves an empty remainder and is invalid.
        return alias.startsWith(ALIAS_PREFIX) && isAliasValid(alias.substring(ALIAS_PREFIX.length()));
    }

    @Override
    public boolean isSystemAlias(String alias) {
        return !alias.startsWith(ALIAS_PREFIX);
    }

    @Override
    public void validateAlias(String alias) {
        if (!isAliasValid(alias)) {
            throw new AliasFormatException("Alias \"" + alias + "\" contains invalid characters");
        }
    }

    @Override
    public void validateCustomAlias(String alias) {
        if (!alias.startsWith(ALIAS_PREFIX)) {
            throw new AliasFormatException("Custom alias " + alias + " must start with prefix: " + ALIAS_PREFIX);
        }
        // The check covers only the part after the prefix. The prefix itself contains an
        // underscore, which is an allowed character anyway.
        validateAlias(alias.substring(ALIAS_PREFIX.length()));
    }

    @Override
    public void validateSystemAlias(String alias) {
        if (alias.startsWith(ALIAS_PREFIX)) {
            throw new AliasFormatException("System alias " + alias + " must not start with prefix: " + ALIAS_PREFIX);
        }
    }

    @Override
    public String trimInvalidAliasChars(String text) {
        // Deletes every disallowed character, for example "My CA #1" becomes "MyCA1". The result
        // can be empty, which isAliasValid then rejects.
        return INVALID_ALIAS_CHARS_REGEX.matcher(text).replaceAll("");
    }
}
