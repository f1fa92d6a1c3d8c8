package com.valdador.pwfl.security;

/**
 * An external (SSO) authenticator of a provider, registered in the {@link AuthenticatorRegistry}
 * by the plugin that brings it. Its login result reaches the login servlet as an
 * {@link AuthenticationResult}.
 */
public interface Authenticator {
}
