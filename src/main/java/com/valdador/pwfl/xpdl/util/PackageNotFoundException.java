package com.valdador.pwfl.xpdl.util;

/**
 * The XPDL package (version) asked for is not in the repository, e.g. because another node closed
 * it meanwhile.
 */
public class PackageNotFoundException extends RuntimeException {

    public PackageNotFoundException(String message) {
        super(message);
    }
}
