/*
 * Builds and caches a Microsoft Graph SDK client for the default authentication configuration. It
 * uses either app-only client-credentials tokens or delegated tokens obtained from a stored,
 * encrypted refresh token. getGraphClient creates the client lazily on first use.
 * setGraphApiClient then records the method and user id, drops the other method's token cache,
 * reloads the default OneDrive directory name and marks only the chosen configuration active.
 * Application tokens are cached under a lock and keyed by client id and tenant, while the
 * delegated token is held in a plain field. executeWithRefreshOn401 and executeWithUserToken retry
 * an operation once after an authentication failure, refreshing or clearing the token first.
 */
package com.valdador.pwfl.microsoft.graph;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.talrarex.security.TextCipher;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationService;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationService;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiConnectionResult;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.exceptions.DefaultMicrosoftGraphApiConfigurationNotFoundException;
import com.valdador.pwfl.microsoft.graph.exceptions.GraphBatchResponseException;
import com.valdador.pwfl.security.oauth.OAuthTokenProvider;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Component
@Provides(GraphApiClient.class)
@Slf4j
public class GraphApiClient {

    /**
     * Client-credentials scope asking for every application permission already granted to the app
     * registration, rather than listing scopes one by one.
     */
    private static final String APPLICATION_PERMISSIONS_SCOPE_VALUE = "https://graph.microsoft.com/.default";
    // Token and Graph addresses; the system properties point them at another server (default: Microsoft's).
    private static final String LOGIN_URL = System.getProperty("plusworkflow.microsoft.login.url", "https://login.microsoftonline.com");
    private static final String GRAPH_SERVICE_ROOT = System.getProperty("plusworkflow.microsoft.graph.url", "https://graph.microsoft.com/v1.0");

    /**
     * These timeouts apply only to token endpoint calls made through restTemplate, not to Graph
     * SDK requests.
     */
    private static final int TOKEN_CONNECT_TIMEOUT_MS = 15_000;
    private static final int TOKEN_READ_TIMEOUT_MS = 30_000;
    /**
     * A cached application token is treated as expired this long before its real expiry. For
     * example, with expires_in 3600 it is reused for 3540 s.
     */
    private static final long APPLICATION_TOKEN_EXPIRY_SKEW_MS = 60_000;

    /**
     * One logger instance is shared by every GraphServiceClient this class builds.
     */
    private final DefaultLogger logger = new DefaultLogger();

    /**
     * Used only to post token requests. It is built by a static factory so the timeouts are
     * already set when the field initializes.
     */
    private final RestTemplate restTemplate = createTokenRestTemplate();

    /**
     * Application-token cache. These three fields are read and written only inside the
     * synchronized fetch and clear methods.
     */
    private volatile String cachedApplicationAccessToken;
    private volatile long cachedApplicationAccessTokenExpiresAtEpochMs;
    /**
     * Ties the cached token to a client id and tenant pair, so a token fetched for one
     * configuration is never returned for another.
     */
    private volatile String cachedApplicationTokenSourceKey;

    // lazy: OneDriveApplicationServiceImpl takes this client in its constructor
    @Autowired
    @Lazy
    private OneDriveApplicationService oneDriveApplicationService;
    @Autowired
    private MicrosoftGraphRefreshTokenDao microsoftGraphRefreshTokenDao;
    @Autowired
    private MicrosoftGraphApiAuthenticationService microsoftGraphApiAuthenticationService;
    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Null until a default configuration is installed through setGraphApiClient. Once set,
     * getGraphClient returns it without rereading the configuration.
     */
    private GraphServiceClient graphClient;
    /**
     * Delegated access token. No expiry is tracked here: it is replaced by refreshToken and
     * cleared when an application-permission configuration is installed.
     */
    private String cachedDelegatedAccessToken;
    @Getter
    private String filesDirectoryName;
    @Getter
    private String userId;
    /**
     * Null until a client is installed. executeWithRefreshOn401 reads it directly, so while it is
     * null neither token branch runs, but the retry still happens.
     */
    private MicrosoftGraphApiAuthenticationMethod authenticationMethod;

    @Transactional
    public MicrosoftGraphApiAuthenticationMethod getAuthenticationMethod() {
        // Reading the method forces initialization, so it can throw when no default configuration
        // exists.
        if (authenticationMethod == null) {
            getGraphClient();
        }
        return authenticationMethod;
    }

    @Transactional
    public GraphServiceClient getGraphClient() {
        if (this.graphClient == null) {
            log.debug("Graph Api client initializing");
            MicrosoftGraphApiAuthentication graphApiAuthenticationConfiguration = getDefaultAuthenticationConfiguration();
            // Application path: the client is stored only if at least one permission probe
            // succeeds and the configuration is the default.
            if (graphApiAuthenticationConfiguration.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS) {
                initGraphClient(graphApiAuthenticationConfiguration);
            } else {
                // Delegated path: the stored refresh token is exchanged for an access token, which
                // is then baked into a fixed-token client.
                String accessToken = refreshAccessToken(graphApiAuthenticationConfiguration);
                this.cachedDelegatedAccessToken = accessToken;
                initGraphClient(accessToken, graphApiAuthenticationConfiguration);
            }
        }
        return this.graphClient;
    }

    @Transactional
    public MicrosoftGraphApiConnectionResult initGraphClient(MicrosoftGraphApiAuthentication configuration) {
        log.debug("Graph Api client initializing");
        final GraphServiceClient newGraphClient = createGraphClient(configuration);
        final MicrosoftGraphApiConnectionResult testResult = testConnection(newGraphClient, configuration);
        if (testResult.isSuccess() && configuration.getDefaultConfiguration()) {
            setGraphApiClient(newGraphClient, configuration);
        }
        return testResult;
    }

    @Transactional
    public void initGraphClient(String accessToken, MicrosoftGraphApiAuthentication configuration) {
        if (configuration.getDefaultConfiguration()) {
            this.cachedDelegatedAccessToken = accessToken;
            setGraphApiClient(getGraphClient(accessToken), configuration);
        }
    }

    public void loadOneDriveApplication(OneDriveApplication oneDriveApplication) {
        // setGraphApiClient overwrites this value when a default OneDrive application exists.
        filesDirectoryName = oneDriveApplication.getDirectoryName();
    }

    /**
     * Builds the authorization-code request URL, with the callback path appended to this server's
     * link base as redirect_uri. Parameters are form-encoded, so a scope of "Files.ReadWrite
     * offline_access" is sent as "Files.ReadWrite+offline_access". The tenant id is inserted
     * without encoding.
     */
    public String createOauthAuthorizationUrl(MicrosoftGraphApiAuthentication configuration) {
        final String tenantId = configuration.getTenantId();
        final String clientId = configuration.getClientId();
        final String redirectUri = systemPropertiesHelper.prepareHttpLinkParameter() + "/api/msGraphOauth2/callback";
        final String scope = configuration.getScope();
        if (StringUtils.isBlank(scope)) {
            throw new ServiceException(messageHelper.getMessage("microsoft_graph_api_scope_required"));
        }

        return "https://login.microsoftonline.com/" + tenantId + "/oauth2/v2.0/authorize"
                + "?client_id=" + urlEncode(clientId)
                + "&response_type=code"
                + "&redirect_uri=" + urlEncode(redirectUri)
                + "&response_mode=query"
                + "&scope=" + urlEncode(scope);
    }

    /**
     * Delegated configurations are rejected because createGraphClient fetches a client-credentials
     * token. Any failure while building or probing is turned into an error result instead of being
     * thrown.
     */
    public MicrosoftGraphApiConnectionResult testConnection(MicrosoftGraphApiAuthentication microsoftGraphApiAuthentication) {
        if (microsoftGraphApiAuthentication.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.DELEGATED_PERMISSIONS) {
            throw new IllegalArgumentException("Microsoft Graph Api test authentication method not supported: " + microsoftGraphApiAuthentication.getAuthenticationMethod());
        }
        try {
            log.debug("Graph Api client testing");
            GraphServiceClient graphClientToTest = createGraphClient(microsoftGraphApiAuthentication);
            return testConnection(graphClientToTest, microsoftGraphApiAuthentication);
        } catch (Exception e) {
            // Prefers the wrapped cause's message, falling back to the exception's own message.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error(message, e);
            return MicrosoftGraphApiConnectionResult.error(message);
        }
    }

    /**
     * Probes drive, sites, users and groups access with live requests. Each probe catches
     * ClientException, which covers Graph service errors, and turns it into false; other
     * exceptions propagate to the caller. The test succeeds if any probe passes. For example, if
     * the drive and users probes pass while sites and groups fail, the result is a success
     * carrying two success messages and two error messages.
     */
    private MicrosoftGraphApiConnectionResult testConnection(GraphServiceClient graphClientToTest, MicrosoftGraphApiAuthentication graphApiConfig) {
        final List<PermissionTest> tests = List.of(
            new PermissionTest(() -> {
                try {
                    getDrive(graphClientToTest, graphApiConfig).buildRequest().get();
                    return true;
                } catch (ClientException e) {
                    log.warn("Get drive using graph api client failed: {}", e.getMessage());
                    return false;
                }
            }, "GRAPH_API_ONE_DRIVE_CONNECTED_SUCCESSFUL", "GRAPH_API_ONE_DRIVE_NOT_CONNECTED"),
            new PermissionTest(() -> {
                try {
                    graphClientToTest.sites().buildRequest().get();
                    return true;
                } catch (ClientException e) {
                    log.warn("Get sites using graph api client failed: {}", e.getMessage());
                    return false;
                }
            }, "GRAPH_API_SHAREPOINT_SITES_CONNECTED_SUCCESSFUL", "GRAPH_API_SHAREPOINT_NOT_CONNECTED"),
            new PermissionTest(() -> {
                try {
                    graphClientToTest.users().buildRequest().get();
                    return true;
                } catch (ClientException e) {
                    log.warn("Get users using graph api client failed: {}", e.getMessage());
                    return false;
                }
            }, "GRAPH_API_USER_CONNECTED_SUCCESSFUL", "GRAPH_API_USER_NOT_CONNECTED"),
            new PermissionTest(() -> {
                try {
                    graphClientToTest.groups().buildRequest().get();
                    return true;
                } catch (ClientException e) {
                    log.warn("Get groups using graph api client failed: {}", e.getMessage());
                    return false;
                }
            }, "GRAPH_API_GROUP_CONNECTED_SUCCESSFUL", "GRAPH_API_GROUP_NOT_CONNECTED")
        );

        List<String> successMessages = new ArrayList<>();
        List<String> errorMessages = new ArrayList<>();
        boolean anySuccess = false;
        // Probes run one after another in list order, each doing its own network round trip.
        for (PermissionTest test : tests) {
            boolean result = test.testAction().get();
            if (result) {
                anySuccess = true;
                successMessages.add(messageHelper.getMessage(test.successMsgKey()));
            } else {
                errorMessages.add(messageHelper.getMessage(test.errorMsgKey()));
            }
        }

        if (!anySuccess) {
            // Total failure carries only the error list. The success and warning slots are null
            // rather than empty.
            return new MicrosoftGraphApiConnectionResult(false, null, null, errorMessages);
        }
        return new MicrosoftGraphApiConnectionResult(true, successMessages, errorMessages, null);
    }

    private DriveRequestBuilder getDrive(GraphServiceClient client, MicrosoftGraphApiAuthentication graphApiConfig) {
        // App-only tokens have no signed-in user, so the drive is reached through the configured
        // user id. Delegated tokens use /me.
        if (graphApiConfig.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS) {
            return client.users(graphApiConfig.getUserId()).drive();
        } else {
            return client.me().drive();
        }
    }

    private void setGraphApiClient(GraphServiceClient client, MicrosoftGraphApiAuthentication configuration) {
        this.graphClient = client;
        this.authenticationMethod = configuration.getAuthenticationMethod();
        this.userId = configuration.getUserId();
        // Switching methods discards the other method's cached token, so a later switch back
        // fetches a fresh one.
        if (configuration.getAuthenticationMethod() != MicrosoftGraphApiAuthenticationMethod.DELEGATED_PERMISSIONS) {
            cachedDelegatedAccessToken = null;
        } else {
            clearCachedApplicationAccessToken();
        }
        // The OneDrive service is injected lazily to break the constructor cycle. If no default
        // OneDrive application exists, the previous directory name is kept.
        final Optional<OneDriveApplication> oneDriveApplication = oneDriveApplicationService.findDefaultConfiguration();
        if (oneDriveApplication.isPresent()) {
            filesDirectoryName = oneDriveApplication.get().getDirectoryName();
        }
        // Every configuration is updated, even unchanged ones, so the active flag ends up true
        // only for the configuration whose id matches, ignoring case.
        final List<MicrosoftGraphApiAuthentication> allConfigs = microsoftGraphApiAuthenticationService.getAll();
        allConfigs.forEach(conf -> conf.setActive(conf.getId().equalsIgnoreCase(configuration.getId())));
        allConfigs.forEach(config -> microsoftGraphApiAuthenticationService.update(config));
    }

    @Transactional
    public String getAccessToken() {
        final MicrosoftGraphApiAuthentication configuration = getDefaultAuthenticationConfiguration();
        if (configuration.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS) {
            try {
                return fetchApplicationAccessToken(configuration);
            } catch (Exception e) {
                throw new ServiceException("Nie udało się pobrać tokena Microsoft Graph API.", e);
            }
        }

        if (StringUtils.isNotBlank(cachedDelegatedAccessToken)) {
            return cachedDelegatedAccessToken;
        }
        // This refreshes only when no client exists yet. If a client is already installed but the
        // token is blank, the check below throws.
        getGraphClient();
        if (StringUtils.isNotBlank(cachedDelegatedAccessToken)) {
            return cachedDelegatedAccessToken;
        }
        throw new ServiceException("Nie udało się pobrać tokena Microsoft Graph API.");
    }

    private GraphServiceClient createGraphClient(MicrosoftGraphApiAuthentication authenticationConfiguration) {
        // Fetch a token up front so invalid credentials fail here.
        fetchApplicationAccessToken(authenticationConfiguration);
        // The auth provider runs the cached fetch asynchronously for every request, so most
        // requests reuse the token. The captured configuration binds this client to these
        // credentials.
        GraphServiceClient client = GraphServiceClient.builder()
                .authenticationProvider(requestUrl -> CompletableFuture.supplyAsync(
                        () -> fetchApplicationAccessToken(authenticationConfiguration)
                ))
                .logger(logger)
                .buildClient();
        // Points the SDK at the configurable Graph root instead of its built-in default.
        client.setServiceRoot(GRAPH_SERVICE_ROOT);
        return client;
    }

    /**
     * Synchronized so concurrent SDK requests do not each call the token endpoint. A hit needs the
     * same key, a non-blank token and now < expiry - 60 000. For example, a token fetched at t=0
     * with expires_in 3600 expires at 3 600 000 ms and is reused until 3 540 000 ms.
     */
    private synchronized String fetchApplicationAccessToken(MicrosoftGraphApiAuthentication configuration) {
        String sourceKey = configuration.getClientId() + '|' + configuration.getTenantId();
        long now = System.currentTimeMillis();
        if (sourceKey.equals(cachedApplicationTokenSourceKey)
                && StringUtils.isNotBlank(cachedApplicationAccessToken)
                && now < cachedApplicationAccessTokenExpiresAtEpochMs - APPLICATION_TOKEN_EXPIRY_SKEW_MS) {
            return cachedApplicationAccessToken;
        }
        MultiValueMap<String, String> formData = createClientAuthFormData(configuration);
        formData.add("grant_type", "client_credentials");
        formData.add("scope", APPLICATION_PERMISSIONS_SCOPE_VALUE);
        MicrosoftTokenResponse tokenResponse = requestOAuthToken(
                configuration.getTenantId(),
                formData,
                "Błąd podczas pobierania tokena aplikacji Microsoft Graph Api: ",
                "Błąd podczas pobierania tokena aplikacji Microsoft Graph Api: pusta odpowiedź"
        );
        // Falls back to one hour when the response has no expires_in.
        int expiresInSeconds = tokenResponse.getExpiresIn() != null ? tokenResponse.getExpiresIn() : 3_600;
        cachedApplicationAccessToken = tokenResponse.getAccessToken();
        // The 1000L multiplier keeps the millisecond arithmetic in long.
        cachedApplicationAccessTokenExpiresAtEpochMs = now + (expiresInSeconds * 1000L);
        cachedApplicationTokenSourceKey = sourceKey;
        return cachedApplicationAccessToken;
    }

    /**
     * Forces the next fetchApplicationAccessToken call to go to the token endpoint.
     */
    private synchronized void clearCachedApplicationAccessToken() {
        cachedApplicationAccessToken = null;
        cachedApplicationAccessTokenExpiresAtEpochMs = 0L;
        cachedApplicationTokenSourceKey = null;
    }

    private static RestTemplate createTokenRestTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(TOKEN_CONNECT_TIMEOUT_MS);
        requestFactory.setReadTimeout(TOKEN_READ_TIMEOUT_MS);
        return new RestTemplate(requestFactory);
    }

    /**
     * The secret is decrypted for each token request, and both grant types share these two fields.
     */
    private MultiValueMap<String, String> createClientAuthFormData(MicrosoftGraphApiAuthentication configuration) {
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("client_id", configuration.getClientId());
        formData.add("client_secret", configuration.getDecryptedClientSecret());
        return formData;
    }

    /**
     * Posts the form to the tenant's v2.0 token endpoint on LOGIN_URL. HTTP error statuses put the
     * response body into the message, while other failures use the exception message. A null
     * response or a blank access token fails with emptyResponseMessage.
     */
    private MicrosoftTokenResponse requestOAuthToken(
            String tenantId,
            MultiValueMap<String, String> formData,
            String requestFailurePrefix,
            String emptyResponseMessage
    ) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(formData, headers);
        final String url = LOGIN_URL + "/" + tenantId + "/oauth2/v2.0/token";
        MicrosoftTokenResponse tokenResponse;
        try {
            tokenResponse = restTemplate.postForObject(url, request, MicrosoftTokenResponse.class);
        } catch (HttpStatusCodeException e) {
            throw new ServiceException(requestFailurePrefix + e.getResponseBodyAsString(), e);
        } catch (Exception e) {
            throw new ServiceException(requestFailurePrefix + e.getMessage(), e);
        }
        if (tokenResponse == null || StringUtils.isBlank(tokenResponse.getAccessToken())) {
            throw new ServiceException(emptyResponseMessage);
        }
        return tokenResponse;
    }

    private String urlEncode(String value) {
        try {
            // Encoding with the UTF-8 charset name, which every Java platform supports, so the
            // fallback to the raw value is not expected to run.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value;
        }
    }

    @Transactional
    public void refreshToken() {
        final MicrosoftGraphApiAuthentication graphApiAuthenticationConfiguration = getDefaultAuthenticationConfiguration();
        String accessToken = refreshAccessToken(graphApiAuthenticationConfiguration);
        this.cachedDelegatedAccessToken = accessToken;
        initGraphClient(accessToken, graphApiAuthenticationConfiguration);
    }

    public GraphServiceClient getGraphClient(String accessToken) {
        // The token is fixed for the life of this client, so it starts failing with authentication
        // errors once that token expires.
        GraphServiceClient client = GraphServiceClient.builder()
                .authenticationProvider(requestUrl -> CompletableFuture.completedFuture(accessToken))
                .logger(logger)
                .buildClient();
        client.setServiceRoot(GRAPH_SERVICE_ROOT);
        return client;
    }

    /**
     * Runs the operation with a per-user token from the provider. On an authentication failure it
     * asks the provider to refresh and retries once with a new client and the new token. A second
     * failure, non-authentication Graph errors and other exceptions are passed on, with checked
     * exceptions wrapped in RuntimeException.
     */
    public <T> T executeWithUserToken(
            OAuthTokenProvider tokenProvider,
            BiFunction<GraphServiceClient, String, T> operation
    ) {
        Assert.notNull(tokenProvider, "OAuthTokenProvider must not be null.");
        try {
            String accessToken = requireNonBlankAccessToken(
                    tokenProvider.getAccessToken(),
                    "microsoft_graph_api_user_access_token_missing");
            return operation.apply(getGraphClient(accessToken), accessToken);
        } catch (GraphServiceException | GraphBatchResponseException e) {
            if (isAuthenticationFailure(e)) {
                String refreshedToken = requireNonBlankAccessToken(
                        tokenProvider.refreshAccessToken(),
                        "microsoft_graph_api_user_access_token_refresh_failed");
                try {
                    return operation.apply(getGraphClient(refreshedToken), refreshedToken);
                } catch (Exception ex) {
                    throw propagate(ex);
                }
            }
            throw e;
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    /**
     * Retries the operation once after an authentication failure, first refreshing the delegated
     * token or clearing the application-token cache. The callable should obtain the client through
     * getGraphClient() on each call: a delegated client captured beforehand keeps its old fixed
     * token.
     */
    public <T> T executeWithRefreshOn401(Callable<T> operation) {
        try {
            return operation.call();
        } catch (GraphServiceException | GraphBatchResponseException e) {
            if (isAuthenticationFailure(e)) {
                if (authenticationMethod == MicrosoftGraphApiAuthenticationMethod.DELEGATED_PERMISSIONS) {
                    TransactionWrapper.get()
                            .doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> refreshToken());
                } else if (authenticationMethod == MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS) {
                    // The next request through the client's auth provider then fetches a new token
                    // instead of reusing the rejected one.
                    clearCachedApplicationAccessToken();
                }
                try {
                    return operation.call();
                } catch (Exception ex) {
                    throw propagate(ex);
                }
            }
            throw e;
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    private static boolean isAuthenticationFailure(Exception e) {
        // Batch exceptions report their own authentication state.
        if (e instanceof GraphBatchResponseException batchException) {
            return batchException.isAuthenticationFailure();
        }
        if (e instanceof GraphServiceException graphServiceException
                && graphServiceException.getServiceError() != null) {
            // Only the InvalidAuthenticationToken error code counts. Other errors, such as
            // permission denials, are not retried.
            return "InvalidAuthenticationToken".equals(graphServiceException.getServiceError().code);
        }
        return false;
    }

    /**
     * Unchecked exceptions are returned unchanged, while checked ones are wrapped so callers can
     * throw the result.
     */
    private static RuntimeException propagate(Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e);
    }

    private String requireNonBlankAccessToken(Optional<String> accessToken, String messageKey) {
        // An empty Optional and a blank token both fail with the localized message for the given
        // key.
        return accessToken
                .filter(StringUtils::isNotBlank)
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage(messageKey)));
    }

    /**
     * Looks up the stored refresh token by the default configuration's id and decrypts it. It then
     * posts a refresh_token grant using the given configuration's credentials and scope. If a
     * rotated refresh token comes back, it is encrypted and saved; a failure to save is only
     * logged, and the access token is still returned.
     */
    private String refreshAccessToken(MicrosoftGraphApiAuthentication configuration) {
        final MicrosoftGraphApiAuthentication defaultConfiguration = getDefaultAuthenticationConfiguration();
        String authId = defaultConfiguration.getId();
        MicrosoftGraphRefreshToken storedRefreshToken = microsoftGraphRefreshTokenDao.getByField("microsoftGraphApiAuthId", authId);
        // No stored token means the OAuth2 authorization flow has not been completed for this
        // configuration.
        if (storedRefreshToken == null) {
            throw new ServiceException("Brak zapisanego refresh tokena Microsoft Graph Api dla konfiguracji id = "
                    + defaultConfiguration.getId() + ". Przeprowadź autoryzację OAuth2.");
        }
        String refreshToken;
        try {
            refreshToken = TextCipher.decrypt(storedRefreshToken.getRefreshToken());
        } catch (Exception ex) {
            throw new ServiceException("Nieprawidłowy refresh token", ex);
        }

        String scope = configuration.getScope();
        if (StringUtils.isBlank(scope)) {
            throw new ServiceException(messageHelper.getMessage("microsoft_graph_api_scope_required"));
        }
        MultiValueMap<String, String> formData = createClientAuthFormData(configuration);
        formData.add("refresh_token", refreshToken);
        formData.add("grant_type", "refresh_token");
        formData.add("scope", scope);
        MicrosoftTokenResponse tokenResponse = requestOAuthToken(
                configuration.getTenantId(),
                formData,
                "Błąd podczas odświeżania tokena. Połącz ponownie w poświadczeniach: ",
                "Błąd podczas odświeżania tokena: pusta odpowiedź"
        );
        String accessToken = tokenResponse.getAccessToken();
        String newRefreshToken = tokenResponse.getRefreshToken();
        if (StringUtils.isNotBlank(newRefreshToken)) {
            try {
                storedRefreshToken.setRefreshToken(TextCipher.encrypt(newRefreshToken));
                microsoftGraphRefreshTokenDao.update(storedRefreshToken);
            } catch (Exception e) {
                log.warn("Could not persist rotated Microsoft Graph refresh token: {}", e.getMessage(), e);
            }
        }
        return accessToken;
    }

    private MicrosoftGraphApiAuthentication getDefaultAuthenticationConfiguration() {
        // Every token and client path starts here, so each one fails with this exception when no
        // default configuration exists.
        return microsoftGraphApiAuthenticationService.findDefaultConfiguration()
                .orElseThrow(DefaultMicrosoftGraphApiConfigurationNotFoundException::new);
    }

}
