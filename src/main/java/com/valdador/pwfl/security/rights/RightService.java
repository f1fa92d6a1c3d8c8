package com.valdador.pwfl.security.rights;

/**
 * Rights of a user in the system's right tree.
 */
public interface RightService {

    /**
     * Whether the user holds the root right of the system tree (full administrator).
     */
    boolean hasFullAdminRights(String login);
}
