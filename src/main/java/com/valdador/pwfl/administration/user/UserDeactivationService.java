/*
 * Declares the one operation that deactivates a user from a Deactivation request.
 */
package com.valdador.pwfl.administration.user;

public interface UserDeactivationService {
    void deactivateUser(Deactivation deactivation);
}
