package com.valdador.pwfl.security.oauth;

/**
 * Gives the OAuth access token of the logged-in user for the SSO provider it is registered for
 * (see AuthenticatorRegistry), e.g. to call Microsoft Graph on the user's behalf.
 */
public interface OAuthTokenProvider {

    /**
     * The current access token, or null/blank when there is none.
     */
    String getAccessToken();

    /**
     * Obtains a new access token (after the current one was rejected) and returns it.
     */
    String refreshAccessToken();
}
