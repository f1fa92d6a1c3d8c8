package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

/**
 * How the system signs in to Microsoft Graph: as the application itself, or on behalf of a user.
 */
public enum MicrosoftGraphApiAuthenticationMethod {
    APPLICATION_PERMISSIONS,
    DELEGATED_PERMISSIONS
}
