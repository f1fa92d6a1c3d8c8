package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.InputStream;

import org.springframework.stereotype.Component;

/**
 * Odczytuje treść plików licencji (licencji systemu i licencji funkcji).
 * <p>
 * Ta kompilacja nie zawiera mechanizmu odczytu zaszyfrowanej treści licencji, więc żadnej licencji
 * nie da się odczytać: każda próba kończy się {@link LicenseInvalidException}, a sprawdzenia
 * licencji traktują system jak system bez licencji.
 */
@Component
public class LicenseDecrypter {

    private static final String UNREADABLE = "License content cannot be read by this build";

    public String decrypt(InputStream is) throws LicenseInvalidException {
        throw new LicenseInvalidException(UNREADABLE);
    }

    public String decrypt(LicenseFile licenseFile) throws LicenseInvalidException {
        throw new LicenseInvalidException(UNREADABLE);
    }
}
