package com.valdador.pwfl.security.rights;

/**
 * Rights of a user to read archive files.
 */
public interface DocumentRightService {
}
