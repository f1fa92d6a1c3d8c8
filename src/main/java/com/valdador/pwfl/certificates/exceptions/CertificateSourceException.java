package com.valdador.pwfl.certificates.exceptions;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * A certificate could not be read, parsed or encoded.
 */
public class CertificateSourceException extends ServiceException {

    public CertificateSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
