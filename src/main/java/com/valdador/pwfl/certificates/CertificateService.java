package com.valdador.pwfl.certificates;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * Certificates of the JRE system keystore: the custom ones (stored under prefixed aliases, given
 * here without the prefix) and the system ones, their import, export, renaming and removal.
 */
public interface CertificateService {

    /**
     * Whether a change saved since the start needs a restart to take effect.
     */
    boolean isRestartRequired();

    void importCertificateFromStream(String alias, InputStream in, boolean shouldOverride);

    void importCertificates(Map<String, Certificate> certs, boolean shouldOverride);

    void importCertificate(String alias, Certificate cert, boolean shouldOverride);

    Map<String, Certificate> readCertificatesFromKeyStore(InputStream in, char[] password);

    Certificate readCertificateFromStream(InputStream in);

    void exportCertificatesToKeyStore(Map<String, Certificate> certs, OutputStream out, char[] password);

    void exportCertificateToStream(Certificate cert, OutputStream out);

    Map<String, Certificate> getCertificates();

    Map<String, Certificate> getSystemCertificates();

    Certificate getCertificate(String alias);

    Certificate getSystemCertificate(String alias);

    void renameCertificate(String alias, String newAlias);

    void removeCertificate(String alias);

    boolean isAliasValid(String alias);

    boolean isCustomAliasValid(String alias);

    boolean isSystemAlias(String alias);

    void validateAlias(String alias);

    void validateCustomAlias(String alias);

    void validateSystemAlias(String alias);

    String trimInvalidAliasChars(String text);
}
