/*
 * Keeps authenticators and OAuth token providers in two concurrent maps keyed by provider id, with
 * at most one of each per provider. Registration uses putIfAbsent, so the check and the insert
 * happen as one atomic step. Unregistering a provider drops its entries from both maps.
 */
package com.valdador.pwfl.security;

import com.google.common.collect.Maps;
import com.valdador.pwfl.security.oauth.OAuthTokenProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Slf4j
public class AuthenticatorRegistryImpl implements AuthenticatorRegistry {

    private final Map<String, Authenticator> authenticators = Maps.newConcurrentMap();
    private final Map<String, OAuthTokenProvider> tokenProviders = Maps.newConcurrentMap();

    @Override
    public void registerAuthenticator(String provider, Authenticator authenticator) {
        Assert.hasText(provider, "Authenticator provider must be specified.");
        Assert.notNull(authenticator, "You cannot register NULL authenticator.");
        // putIfAbsent returns the existing value when the key is already taken. Of two concurrent
        // registrations for the same provider, exactly one succeeds; the other throws, and the
        // first stays in place.
        if (authenticators.putIfAbsent(provider, authenticator) != null) {
            throw new RuntimeException("Authenticator for provider " + provider + " has already been registered.");
        }
        log.info("Authenticator [{}] was registered.", provider);
    }

    @Override
    public void unregisterAuthenticator(String provider) {
        Assert.hasText(provider, "Authenticator provider must be specified.");
        authenticators.remove(provider);
        tokenProviders.remove(provider);
    }

    @Override
    public Authenticator getAuthenticator(String provider) {
        return authenticators.get(provider);
    }

    @Override
    public List<Authenticator> getAllAuthenticators() {
        // Returns a copy, so callers can change the list without affecting the registry, and later
        // registrations do not show up in it.
        return new ArrayList<>(authenticators.values());
    }

    @Override
    public void registerTokenProvider(String provider, OAuthTokenProvider tokenProvider) {
        Assert.hasText(provider, "Provider must be specified.");
        Assert.notNull(tokenProvider, "OAuthTokenProvider must not be null.");

        // Token providers are registered independently of authenticators; no authenticator needs
        // to exist for the same provider.
        if (tokenProviders.putIfAbsent(provider, tokenProvider) != null) {
            throw new RuntimeException("OAuthTokenProvider for provider " + provider + " has already been registered.");
        }

        log.info("OAuthTokenProvider for [{}] was registered.", provider);
    }

    @Override
    public Optional<OAuthTokenProvider> getTokenProvider(String provider) {
        return Optional.ofNullable(tokenProviders.get(provider));
    }

}
