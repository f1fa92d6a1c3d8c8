package com.valdador.pwfl.security;

import com.valdador.pwfl.security.oauth.OAuthTokenProvider;

import java.util.List;
import java.util.Optional;

/**
 * Holds at most one Authenticator and one OAuthTokenProvider per provider key; both are removed
 * together on unregister.
 */
public interface AuthenticatorRegistry {

    /**
     * Registers an {@link Authenticator} implementation under the given
     * {@code provider} key. Each provider may have at most one authenticator.
     *
     * @param provider      unique identifier of the provider
     * @param authenticator authenticator implementation
     * @throws IllegalArgumentException if {@code provider} is empty
     * @throws IllegalArgumentException if {@code authenticator} is {@code null}
     * @throws RuntimeException         if an authenticator for the same provider
     *                                  has already been registered
     */
    void registerAuthenticator(String provider, Authenticator authenticator);

    /**
     * Removes the {@link Authenticator} and the {@link OAuthTokenProvider}
     * registered for the given provider, if any.
     *
     * @param provider provider identifier; must not be {@code null} or empty
     * @throws IllegalArgumentException if {@code provider} is empty
     */
    void unregisterAuthenticator(String provider);

    /**
     * Returns the {@link Authenticator} assigned to the specified provider or
     * {@code null} if there is none.
     *
     * @param providerName provider identifier
     * @return authenticator or {@code null} when no authenticator exists for
     * the given provider
     */
    Authenticator getAuthenticator(String providerName);

    /**
     * Returns all registered authenticators in no defined order.
     */
    List<Authenticator> getAllAuthenticators();

    /**
     * Registers an {@link OAuthTokenProvider} for the given provider. At most
     * one token provider may be registered per provider identifier.
     *
     * @param provider        must not be {@code null} or empty
     * @param tokenProvider   must not be {@code null}
     * @throws IllegalArgumentException if any of the parameters are {@code null} or empty
     * @throws RuntimeException         if a token provider for the same provider
     *                                  has already been registered
     */
    void registerTokenProvider(String provider, OAuthTokenProvider tokenProvider);

    /**
     * Returns the {@link OAuthTokenProvider} assigned to the given provider or
     * an empty {@link Optional} when there is none.
     *
     * @param provider provider identifier
     * @return optional token provider or empty when none exists
     */
    Optional<OAuthTokenProvider> getTokenProvider(String provider);
}
