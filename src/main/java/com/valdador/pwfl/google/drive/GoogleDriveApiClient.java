/*
 * Builds and caches a Google Drive API client for the default Google API configuration, using
 * either service-account ("workspace") credentials or an encrypted OAuth refresh token stored per
 * configuration. getDriveApiClient initializes lazily on its first call: it loads the default
 * configuration, branches on its authentication method, and verifies the connection (shared-drive
 * capabilities for workspace, a file listing for OAuth). Only after that check does it store the
 * client through setDriveApiClient, which also records the drive id and marks exactly one
 * configuration active. The cached client, method, drive id and credential are instance fields, so
 * every caller of this bean shares them. testConnection and createOauthAuthorizationUrl serve
 * configuration screens and never change the cached client.
 */
package com.valdador.pwfl.google.drive;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.DriveList;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthentication;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationDao;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationMethod;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationService;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiConnectionResult;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.google.drive.exceptions.DefaultGoogleApiConfigurationNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class GoogleDriveApiClient {

    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /**
     * One HTTP transport is shared by every client, credential and authorization flow built here;
     * it is public, so other classes can reach it too.
     */
    public static final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    /**
     * Full Drive scope, used only when building the OAuth authorization URL; the workspace path
     * passes its own scope list.
     */
    private static final List<String> SCOPES = Collections.singletonList(DriveScopes.DRIVE);

    private static final String APPLICATION_NAME = "GoogleDriveForPlusWorkflow";

    // Drive API address; the system property points it at another server (default: Google's).
    private static final String DRIVE_ROOT_URL = System.getProperty("plusworkflow.google.drive.url", Drive.DEFAULT_ROOT_URL);

    /**
     * 1 minute = 60 000 ms; the int cast cannot overflow at these sizes.
     */
    private static final int CONNECT_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(1);

    /**
     * 5 minutes = 300 000 ms, applied to every Drive request through withTimeouts.
     */
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(5);

    @Autowired
    private GoogleApiAuthenticationService googleApiAuthenticationService;

    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;

    @Autowired
    private GoogleDriveRefreshTokenDao googleDriveRefreshTokenDao;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private GoogleApiAuthenticationDao googleApiAuthenticationDao;

    /**
     * Stays null until a verified client from a configuration flagged as default is stored by
     * setDriveApiClient; nothing in this class resets it afterwards.
     */
    private Drive driveApiClient;

    /** Metoda uwierzytelniania (workspace lub oauth) aktualnie używanej konfiguracji */
    private GoogleApiAuthenticationMethod googleApiAuthenticationMethod;

    /**
     * Drive id of the configuration whose client is cached; null until setDriveApiClient runs.
     */
    @Getter
    private String driveId;

    /**
     * Set by the OAuth branch of getDriveApiClient and by the Credential overload of
     * initDriveApiClient, even when the later connection test fails; the workspace path never sets
     * it.
     */
    @Getter
    private Credential credential;


    /**
     * Triggers a full client initialization when the method is still unknown, so it can throw
     * whatever getDriveApiClient throws. getDriveApiClient records the method before the
     * connection is verified, so after a failed initialization later calls return that method
     * without retrying.
     */
    public GoogleApiAuthenticationMethod getGoogleApiAuthenticationMethod(){
        if (this.googleApiAuthenticationMethod == null) {
            getDriveApiClient();
        }

        return this.googleApiAuthenticationMethod;
    }


    /**
     * Returns the cached client at once when present. Otherwise it throws
     * DefaultGoogleApiConfigurationNotFoundException when no default exists, ServiceException when
     * verification or token handling fails, and IllegalArgumentException for an unknown method.
     */
    @Transactional
    public Drive getDriveApiClient() {
        if (driveApiClient == null) {
            log.debug("Drive api client initializing");

            GoogleApiAuthentication defaultConfiguration = getDefaultConfiguration();
            // Recorded before either branch runs, so the field is set even if initialization
            // throws below.
            this.googleApiAuthenticationMethod = defaultConfiguration.getAuthenticationMethod();

            if (defaultConfiguration.getAuthenticationMethod() == GoogleApiAuthenticationMethod.WORKSPACE) {
                // A failed capability check is reported as a ServiceException instead of leaving
                // driveApiClient null.
                GoogleApiConnectionResult result = this.initDriveApiClientForWorkspaceAuthMethod(defaultConfiguration);
                if (!result.isSuccess()) {
                    throw new ServiceException("Błąd inicjalizacji klienta Google Drive dla konfiguracji id = " + defaultConfiguration.getId());
                }
            }
            else if (defaultConfiguration.getAuthenticationMethod() == GoogleApiAuthenticationMethod.OAUTH) {
                // Odśwież access token przy użyciu zapisanego refresh tokena
                this.credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                        .setTransport(HTTP_TRANSPORT)
                        .setJsonFactory(JSON_FACTORY)
                        .setTokenServerUrl(new GenericUrl("https://oauth2.googleapis.com/token"))
                        .setClientAuthentication(
                                new ClientParametersAuthentication(
                                        defaultConfiguration.getClientId(),
                                        defaultConfiguration.getDecryptedClientSecret()
                                )
                        )
                        .build();
                // Refresh tokens are stored one per configuration and looked up by the
                // configuration id held in googleApiAuthId.
                GoogleDriveRefreshToken token = googleDriveRefreshTokenDao.getByField("googleApiAuthId", defaultConfiguration.getId());

                if (token == null) {
                    throw new ServiceException("Brak zapisanego refresh tokena Google Docs dla konfiguracji id = " + defaultConfiguration.getId() + ". Przeprowadź autoryzację OAuth2.");
                }

                String storedRefreshToken = token.getRefreshToken();
                String refreshToken;

                try {
                    // The stored token is encrypted; any decryption failure is rethrown as a
                    // ServiceException so callers see one exception type.
                    refreshToken = TextCipher.decrypt(storedRefreshToken);
                }
                catch (Exception ex) {
                    throw new ServiceException("Nieprawidłowy refresh token", ex);
                }

                // The refresh token must be set before refreshToken() is called, because that call
                // exchanges it for a new access token at the token endpoint.
                credential.setRefreshToken(refreshToken);
                try {
                    credential.refreshToken();
                    // A failed file listing is reported as a ServiceException instead of leaving
                    // driveApiClient null.
                    GoogleApiConnectionResult result = this.initDriveApiClient(credential, defaultConfiguration);
                    if (!result.isSuccess()) {
                        throw new ServiceException("Błąd inicjalizacji klienta Google Drive dla konfiguracji id = " + defaultConfiguration.getId());
                    }
                }
                catch (IOException e) {
                    // Covers network failures and a rejected refresh token during the exchange, as
                    // well as IOExceptions from initDriveApiClient.
                    throw new ServiceException("Błąd odświeżania tokenu OAuth2: " + e.getMessage(), e);
                }
            }
            else {
                // Any other method value ends up here, including null, because both comparisons
                // above use ==.
                throw new IllegalArgumentException("Nieobsługiwana metoda uwierzytelniania Google API: " + defaultConfiguration.getAuthenticationMethod());
            }
        }

        return driveApiClient;
    }

    private GoogleApiAuthentication getDefaultConfiguration() {
        Optional<GoogleApiAuthentication> configurationOptional = googleApiAuthenticationService.findDefaultConfiguration();

        if (configurationOptional.isPresent()) {
            return configurationOptional.get();
        }

        // An empty Optional becomes a dedicated exception rather than a null configuration.
        throw new DefaultGoogleApiConfigurationNotFoundException();
    }

    /** Inicjalizuje Drive Api Client dla konfiguracji; obsługiwana jest tylko metoda workspace */
    @Transactional
    public GoogleApiConnectionResult initDriveApiClient(GoogleApiAuthentication configuration) {
        if (configuration.getAuthenticationMethod() == GoogleApiAuthenticationMethod.WORKSPACE){
            return this.initDriveApiClientForWorkspaceAuthMethod(configuration);
        }
        else if (configuration.getAuthenticationMethod() == GoogleApiAuthenticationMethod.OAUTH) {
            throw new IllegalArgumentException("Nieobsługiwana metoda uwierzytelniania Google API: " + configuration.getAuthenticationMethod());
        }
        else {
            throw new IllegalArgumentException("Nieobsługiwana metoda uwierzytelniania Google API: " + configuration.getAuthenticationMethod());
        }
    }

    /**
     * Every failure, including a failed capability check, comes back as an error result rather
     * than an exception. The client is cached only when the configuration is flagged as default,
     * so verifying a non-default configuration leaves the current client untouched.
     */
    private GoogleApiConnectionResult initDriveApiClientForWorkspaceAuthMethod(GoogleApiAuthentication configuration) {
        try {
            String jsonCredentials = createJsonCredentials(configuration);
            // Service-account credentials are rebuilt from the stored fields as a JSON key
            // document and scoped to drive plus drive.file.
            GoogleCredentials credentials = GoogleCredentials
                    .fromStream(new ByteArrayInputStream(jsonCredentials.getBytes(StandardCharsets.UTF_8)))
                    .createScoped(Arrays.asList(
                            "https://www.googleapis.com/auth/drive",
                            "https://www.googleapis.com/auth/drive.file"
                    ));

            Drive newDriveApiClient = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, withTimeouts(new HttpCredentialsAdapter(credentials)))
                    .setApplicationName(APPLICATION_NAME)
                    .setRootUrl(DRIVE_ROOT_URL)
                    .build();

            // this request can throw exception
            GoogleApiConnectionResult capabilities = checkCapabilities(newDriveApiClient, configuration.getDriveId());
            // Returning before setDriveApiClient keeps any previously cached client and active
            // flags unchanged.
            if (!capabilities.isSuccess()) {
                return capabilities;
            }

            if (configuration.getDefaultConfiguration()) {
                setDriveApiClient(newDriveApiClient, configuration);
            }
        }
        catch (GoogleJsonResponseException e) {
            // Google's JSON error body, when present, carries a more specific message than the
            // exception text.
            String message = e.getDetails() != null ? e.getDetails().getMessage() : e.getMessage();
            log.error(message, e);
            return GoogleApiConnectionResult.error(message);
        }
        catch (Exception e) {
            // Prefers the cause's message, because wrapped failures such as I/O errors often carry
            // the useful text there; the resulting message may be null.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error(message, e);
            return GoogleApiConnectionResult.error(message);
        }

        return GoogleApiConnectionResult.success();
    }

    /** Inicjalizuje Drive Api Client na podstawie poświadczeń OAuth2 */
    @Transactional
    public GoogleApiConnectionResult initDriveApiClient(Credential credential, GoogleApiAuthentication googleApiConfig) {
        try {

            this.credential = credential;

            Drive newDriveApiClient = new Drive.Builder(
                    HTTP_TRANSPORT,
                    JSON_FACTORY,
                    withTimeouts(credential)
                )
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(DRIVE_ROOT_URL)
                .build();

            // Podstawowy test: pobierz listę plików
            newDriveApiClient.files().list().execute();

            if (googleApiConfig.getDefaultConfiguration()) {
                setDriveApiClient(newDriveApiClient, googleApiConfig);
            }
        }
        catch (GoogleJsonResponseException e) {
            String message = e.getDetails() != null ? e.getDetails().getMessage() : e.getMessage();
            log.error(message, e);
            return GoogleApiConnectionResult.error(message);
        }
        catch (Exception e) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error(message, e);
            return GoogleApiConnectionResult.error(message);
        }
        return GoogleApiConnectionResult.success();

    }

    /** Sprawdza połączenie z google drive dla przekazanego obiektu GoogleApiAuthentication */
    public GoogleApiConnectionResult testConnection(GoogleApiAuthentication configuration) {

        if (configuration.getAuthenticationMethod() == GoogleApiAuthenticationMethod.OAUTH){
            throw new IllegalArgumentException("Google Api test authentication method not supported: " + configuration.getAuthenticationMethod());
        }

        try {
            String jsonCredentials = createJsonCredentials(configuration);
            GoogleCredentials credentials = GoogleCredentials
                    .fromStream(new ByteArrayInputStream(jsonCredentials.getBytes(StandardCharsets.UTF_8)))
                    .createScoped(Arrays.asList(
                            "https://www.googleapis.com/auth/drive",
                            "https://www.googleapis.com/auth/drive.file"
                    ));

            Drive driveTestApiClient = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, withTimeouts(new HttpCredentialsAdapter(credentials)))
                    .setApplicationName(APPLICATION_NAME)
                    .setRootUrl(DRIVE_ROOT_URL)
                    .build();

            // Test: pobierz listę dysków współdzielonych
            DriveList driverList = driveTestApiClient.drives().list().execute();
            List<com.google.api.services.drive.model.Drive> drives = driverList.getDrives();

            if (drives == null || drives.isEmpty()){
                return GoogleApiConnectionResult.error(messageHelper.getMessage("GOOGLE_API_OAUTH_NO_SHARED_DRIVERS"));
            }

            if (StringUtils.isBlank(configuration.getDriveId())){
                StringBuilder driveInfo = new StringBuilder(messageHelper.getMessage("GOOGLE_API_OAUTH_NO_DRIVE_ID_FOUNDED_DRIVERS") + ":\n");

                for (com.google.api.services.drive.model.Drive drive : drives) {
                    driveInfo.append(drive.getName()).append(" (")
                            .append(drive.getId())
                            .append(")\n");
                }
                return GoogleApiConnectionResult.error(driveInfo.toString());
            }

            // With a drive id set, the test result is the capability check for that drive.
            return this.checkCapabilities(driveTestApiClient, configuration.getDriveId());
        }
        catch (GoogleJsonResponseException e) {
            String message = e.getDetails() != null ? e.getDetails().getMessage() : e.getMessage();
            log.error(message, e);
            return GoogleApiConnectionResult.error(message);
        }
        catch (Exception e) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.warn(message, e);
            return GoogleApiConnectionResult.error(message);
        }
    }

    /**
     * Generuje URL do autoryzacji OAuth2 dla danej konfiguracji Google API.
     */
    public String createOauthAuthorizationUrl(GoogleApiAuthentication configuration) {
        GoogleClientSecrets clientSecrets = this.getOauthClintSecrets(configuration);

        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                HTTP_TRANSPORT,
                JSON_FACTORY,
                clientSecrets,
                SCOPES
        )
        .setAccessType("offline") // ważne: pozwala na refresh_token
        .build();

        String oauthRedirectUri = systemPropertiesHelper.prepareHttpLinkParameter() + "/api/googleOauth2/callback";
        log.info("Google Oauth authentication redirect url (powinien być zgodny z tym ustawionym w google console) " + oauthRedirectUri);

        if (StringUtils.isBlank(oauthRedirectUri)) {
            throw new IllegalStateException("Brak konfiguracji plusworkflow.google.oauth.redirectUri");
        }

        String authorizationUrl = flow
                .newAuthorizationUrl()
                .setRedirectUri(oauthRedirectUri)
                .setApprovalPrompt("force") // wymuszenie ponownego potwierdzenia zgody
                .build();

        return authorizationUrl;
    }

    /**
     * Builds a "web" client-secrets document from the configuration and parses it; a parse
     * IOException becomes a ServiceException.
     */
    public GoogleClientSecrets getOauthClintSecrets(GoogleApiAuthentication configuration) {
        String jsonCredentials = createJsonOauthCredentials(configuration);
        Reader reader = new StringReader(jsonCredentials);

        try {
            return GoogleClientSecrets.load(JSON_FACTORY, reader);
        }
        catch (IOException e) {
            throw new ServiceException("Błąd wczytywania konfiguracji OAuth2: " + e.getMessage(), e);
        }
    }

    /**
     * Caches the client and its drive id, then rewrites the active flag of every stored
     * configuration. Ids are compared case-insensitively, so only the matching one ends up active.
     * For example, with configurations a, b and c and configuration b, the flags become false,
     * true and false, and all three are updated.
     */
    private void setDriveApiClient(Drive client, GoogleApiAuthentication configuration) {
        this.driveApiClient = client;
        this.googleApiAuthenticationMethod = configuration.getAuthenticationMethod();
        this.driveId = configuration.getDriveId();

        List<GoogleApiAuthentication> allConfigs = googleApiAuthenticationService.getAll();
        allConfigs.forEach(conf -> conf.setActive(conf.getId().equalsIgnoreCase(configuration.getId())));

        allConfigs.forEach(config -> googleApiAuthenticationDao.update(config));
    }

    /**
     * The delegate (credentials) runs first, so the timeouts set afterwards override any it set; a
     * null delegate yields timeouts only.
     */
    private static HttpRequestInitializer withTimeouts(HttpRequestInitializer delegate) {
        return request -> {
            if (delegate != null) {
                delegate.initialize(request);
            }
            request.setConnectTimeout(CONNECT_TIMEOUT_MS);
            request.setReadTimeout(READ_TIMEOUT_MS);
        };
    }

    /**
     * Fetches only the fields needed and requires all four capabilities on the shared drive. A
     * capability missing from the response unboxes to a NullPointerException, which the callers'
     * catch-all blocks turn into an error result.
     */
    @Nullable
    private GoogleApiConnectionResult checkCapabilities(Drive newDriveApiClient, String driveId) throws IOException {
        // check capabilities

        com.google.api.services.drive.model.Drive.Capabilities capabilities = newDriveApiClient.drives().get(driveId).setFields("id, name, capabilities(canAddChildren, canDeleteChildren, canShare, canDownload)").execute().getCapabilities();

        boolean canAddChildren = capabilities.getCanAddChildren();
        boolean canDeleteChildren = capabilities.getCanDeleteChildren();
        boolean canShare = capabilities.getCanShare();
        boolean canDownload = capabilities.getCanDownload();

        // A single false flag fails the check; each missing capability is then listed separately
        // in the message.
        boolean allCapabilitiesTrue = canAddChildren && canDeleteChildren && canShare && canDownload;

        if (!allCapabilitiesTrue){
            String missingCapabilities = messageHelper.getMessage("INSUFFICIENT_GOOGLE_DRIVE_CAPABILITIES", new Object[]{driveId});
            List<String> missing = new ArrayList<>();

            if (!canAddChildren){
                missing.add(messageHelper.getMessage("INSUFFICIENT_GOOGLE_DRIVE_CAPABILITIES_ADD_CHILDREN"));
            }
            if (!canDeleteChildren){
                missing.add(messageHelper.getMessage("INSUFFICIENT_GOOGLE_DRIVE_CAPABILITIES_DELETE_CHILDREN"));
            }
            if (!canShare){
                missing.add(messageHelper.getMessage("INSUFFICIENT_GOOGLE_DRIVE_CAPABILITIES_SHARE"));
            }
            if (!canDownload){
                missing.add(messageHelper.getMessage("INSUFFICIENT_GOOGLE_DRIVE_CAPABILITIES_DOWNLOAD"));
            }

            // The header is followed directly by the missing items joined by newlines. For
            // example, if only canShare and canDownload are false, the message is the header, then
            // the share text, a newline, and the download text.
            String message = missingCapabilities + String.join("\n", missing);
            log.error(message);
            return GoogleApiConnectionResult.error(message);
        }
        return GoogleApiConnectionResult.success();
    }

    /**
     * Produces a service-account key document in the layout GoogleCredentials.fromStream reads.
     * Values are concatenated verbatim, so each must already be valid inside a JSON string
     * literal.
     */
    private String createJsonCredentials(GoogleApiAuthentication authentication) {
        return "{" +
                "\"type\": \"" + authentication.getType() + "\"," +
                "\"project_id\": \"" + authentication.getProjectId() + "\"," +
                "\"private_key_id\": \"" + authentication.getPrivateKeyId() + "\"," +
                "\"private_key\": \"" + authentication.getDecryptedPrivateKey() + "\"," +
                "\"client_email\": \"" + authentication.getClientEmail() + "\"," +
                "\"client_id\": \"" + authentication.getClientId() + "\"," +
                "\"auth_uri\":\"" + authentication.getAuthUri() + "\"," +
                "\"token_uri\": \"" + authentication.getTokenUri() + "\"," +
                "\"auth_provider_x509_cert_url\": \"" + authentication.getAuthProviderX509CertUrl() + "\"," +
                "\"client_x509_cert_url\": \"" + authentication.getClientX509CertUrl() + "\"" +
        "}";

    }

    /**
     * Wraps the fields under "web", the key GoogleClientSecrets reads for web-application clients;
     * the same verbatim concatenation applies.
     */
    private static String createJsonOauthCredentials(GoogleApiAuthentication authentication) {
        return "{" +
            "\"web\":{" +
                "\"project_id\": \"" + authentication.getProjectId() + "\"," +
                "\"client_id\": \"" + authentication.getClientId() + "\"," +
                "\"auth_uri\":\"" + authentication.getAuthUri() + "\"," +
                "\"token_uri\": \"" + authentication.getTokenUri() + "\"," +
                "\"auth_provider_x509_cert_url\": \"" + authentication.getAuthProviderX509CertUrl() + "\"," +
                "\"client_secret\": \"" + authentication.getDecryptedClientSecret() + "\"" +
            "}" +
        "}";

    }
}
