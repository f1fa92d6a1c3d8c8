/*
 * Handles login requests: GET and POST both go to authorizeUser, which builds a WorkflowPrincipal
 * from request parameters or from an external AuthenticationResult. It then runs checks in a fixed
 * order (license, session limit, captcha, blocked account, password policy, password expiry) and
 * finally hands the principal to an Authenticator. The first check that fails returns early with a
 * UserAuthorizationResponse. Every exit records an audit entry as a request attribute. Local
 * failed-login and captcha counters, keyed by session id and full username, are reset on success
 * and incremented on failure, but only for the local domain. doPost serializes the result as JSON.
 */
package com.talrarex.servlet.authorization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.valdador.pwfl.administration.user.Domain;
import com.talrarex.database.notifications.Notification;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.SelfUnblockUserService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.NextSessionNotAllowedException;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class UserAuthorizationServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(UserAuthorizationServlet.class);

    /**
     * One static mapper is shared by all requests; writeResponse uses it to turn the response
     * object into the JSON body.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * GET is processed exactly like POST, so credentials sent as query parameters take the same
     * path.
     */
    @Override
    public void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    /**
     * A null external result makes authorizeUser read the username from the "username" request
     * parameter rather than from an external login.
     */
    @Override
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        writeResponse(response, authorizeUser(request, response, null));
    }

    /**
     * Public and static so callers holding an external AuthenticationResult can reuse the whole
     * flow; it returns the response object and leaves writing it to the caller. Each early return
     * calls createAudit first, so the audit attribute is set on every path, including the catch
     * block.
     */
    public static UserAuthorizationResponse authorizeUser(HttpServletRequest request,
            HttpServletResponse response, AuthenticationResult externalAuthenticationResult) {
        final UserPasswordHistoryService passwordHistoryService = SpringContext.getBean(UserPasswordHistoryService.class);
        final UserService userService = ServiceFactory.getUserService();
        final CaptchaService captchaService = SpringContext.getBean(CaptchaService.class);
        final PasswordPolicyResolverService passwordProfileResolver =
                SpringContext.getBean(PasswordPolicyResolverService.class);
        final BlockedUserService blockedUserService = SpringContext.getBean(BlockedUserService.class);
        final SelfUnblockUserService selfUnblockUserService = SpringContext.getBean(SelfUnblockUserService.class);

        // getSession creates a session when none exists; its id is the per-session key for captcha
        // failure counting.
        final HttpSession session = request.getSession();
        final String sessionId = session.getId();
        final boolean useExternalAuthentication = externalAuthenticationResult != null;

        // With an external result the username comes from it, and the password parameter is not
        // used to build the principal in that branch.
        String username = useExternalAuthentication ? externalAuthenticationResult.getUserName()
                : request.getParameter("username");
        String password = request.getParameter("password");
        String domainId = request.getParameter("domainId");
        final String captchaId = request.getParameter("captchaId");
        final String captcha = request.getParameter("captcha");

        // Any non-blank domainId other than the built-in value counts as an external domain. Its
        // name is looked up and prefixes the username: domainId "d1" with name "CORP" and username
        // "jan" gives fullUsername "CORP/jan".
        Boolean isExternalDomain = !StringUtils.isBlank(domainId) && !domainId.equals("plusworkflow");

        String domainName = "";

        if (isExternalDomain) {
            Domain domainTable = getDomainTable(domainId);
            domainName = domainTable.getDomainName();
        }

        // fullUsername is the key for the user lookup, the per-user captcha requirement and the
        // blocked-user counters.
        String fullUsername = username;

        try {
            // Set before any early return, so every response, including error responses, is sent
            // as UTF-8 JSON.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            WorkflowPrincipal principal;
            if (useExternalAuthentication) {
                principal = new WorkflowPrincipal(externalAuthenticationResult.getUserName(), "");
                principal.setAuthenticationMethod(LoginType.SSO);
                // For external authentication the domainId is replaced by the authenticator
                // identifier, so the log and audit record which authenticator was used.
                domainId = externalAuthenticationResult.getAuthenticator();
            } else if (!isExternalDomain) {
                principal = new WorkflowPrincipal(username, password);
            } else {
                principal = new WorkflowPrincipal(username, password, domainId, domainName);
                fullUsername = domainName + "/" + fullUsername;
            }

            // A non-empty validation message signals a license problem. Only "admin" passes this
            // check, and that user later gets a successful response with license false and the
            // message.
            final String licenseValidationMessage = LicenseVerificator.validateOnLogin();
            final boolean licenseValidationError = StringUtils.isNotEmpty(licenseValidationMessage);
            if (licenseValidationError && !username.equals("admin")) {
                String msg = MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ". "
                        + MessageHelper.getMessage("Skontaktuj_sie_z_administratorem_systemu") + ".";
                log.warn("Wystąpił problem z licencją systemu: {}", licenseValidationMessage);
                createAudit(request, false, null, domainName, domainId);
                return UserAuthorizationResponse.builder()
                        .success(false)
                        .license(false)
                        .msg(msg)
                        .build();
            }

            // The session limit applies to every user, including "admin". A null principal makes
            // the audit use the plain login type and take the username from the request parameter
            // only.
            if (!LicenseVerificator.isNextSessionAllowed()) {
                NextSessionNotAllowedException exception = new NextSessionNotAllowedException();

                log.warn("Limit zalogowanych użytkowników wykorzystany.");
                createAudit(request, false, null, domainName, domainId);
                return UserAuthorizationResponse.builder()
                        .success(false)
                        .license(false)
                        .msg(exception.getMessageTranslated())
                        .build();
            }

            // Debug output uses the domain-prefixed name, which differs from the plain username
            // only for external domains.
            log.debug("fullUsername: " + fullUsername);

            // Captcha, blocking and password-policy checks run only when domainId is blank or the
            // built-in value, because those counters are kept only for local accounts.
            if (!isExternalDomain) {
                // A session-wide captcha requirement needs a valid captcha. Otherwise a per-user
                // requirement fails either on an empty captchaId or on an invalid captcha. Each
                // response queries requireCaptcha again so the client knows whether to show the
                // captcha on the next attempt.
                if (captchaService.requireCaptcha(session)) {
                    log.debug("Captcha is required for current session");
                    if (!captchaService.validateCaptcha(captchaId, captcha)) {
                        log.warn("Captcha is invalid");
                        createAudit(request, false, principal, domainName, domainId);
                        return UserAuthorizationResponse.builder()
                                .success(false)
                                .license(true)
                                .incorrectCaptcha(true)
                                .requireCaptcha(captchaService.requireCaptcha(session))
                                .build();
                    }
                } else if (captchaService.requireCaptcha(fullUsername)
                        && (StringUtils.isEmpty(captchaId)
                        || !captchaService.validateCaptcha(captchaId, captcha))) {
                    log.debug("Captcha is required for {}", fullUsername);
                    createAudit(request, false, principal, domainName, domainId);
                    return UserAuthorizationResponse.builder()
                            .success(false)
                            .license(true)
                            .incorrectCaptcha(false)
                            .requireCaptcha(captchaService.requireCaptcha(fullUsername))
                            .build();
                }

                // An unknown user is not rejected here; it falls through to the authenticator, so
                // the failure is counted and audited like any other failed login.
                User user = userService.getUser(fullUsername, new String[] {"groups"});
                if (user != null) {
                    Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);

                    log.debug("Checking if user {} is blocked", fullUsername);
                    if (blockedUserService.isUserBlocked(user)) {
                        log.warn("User {} is blocked", fullUsername);

                        // The self-unblock email is sent on a separate thread so the response does
                        // not wait for it. Failures there are only logged and cannot change the
                        // response.
                        if (optionalProfile.isPresent() && (optionalProfile.get().isSendUnblockingEmail()
                                || username.equals("admin"))) {
                            new Thread(() -> {
                                try {
                                    selfUnblockUserService.sendSelfUnblockEmail(user);
                                } catch (Exception ex) {
                                    log.error("Error while sending self unblock email to user " + username, ex);
                                }
                            }).start();
                        }

                        createAudit(request, false, principal, domainName, domainId);
                        return UserAuthorizationResponse.builder()
                                .success(false)
                                .license(true)
                                .userBlocked(true)
                                .requireCaptcha(captchaService.requireCaptcha(session)
                                || captchaService.requireCaptcha(fullUsername))
                                .build();
                    }

                    // The strength and expiry checks run only when a password policy profile
                    // resolves for the user.
                    if (optionalProfile.isPresent()) {
                        PasswordPolicyProfile passwordProfile = optionalProfile.get();
                        // The strength check runs only when the submitted password hashes to the
                        // stored value. A weak password stores fullUsername in the session as
                        // "changePasswordUser" for a later password-change step.
                        if (user.getPassword().equals(userService.hashPassword(password))) {
                            log.debug("Checking requirements with current password for user {}", fullUsername);
                            try {
                                passwordProfileResolver.validatePasswordFulfillingRequirements(passwordProfile, password);
                            } catch (IllegalArgumentException ex) {
                                log.warn("Current password for user {} is not fulfilling password profile requirements",
                                        fullUsername);
                                session.setAttribute("changePasswordUser", fullUsername);

                                createAudit(request, false, principal, domainName, domainId);
                                return UserAuthorizationResponse.builder()
                                        .success(false)
                                        .license(true)
                                        .weakPassword(true)
                                        .requireCaptcha(captchaService.requireCaptcha(session)
                                        || captchaService.requireCaptcha(fullUsername))
                                        .build();
                            }
                        }

                        log.debug("Checking password expiration for user {}", fullUsername);
                        // The expiry check runs whether or not the submitted password matched the
                        // stored hash, and stores the same session attribute before returning.
                        if (passwordHistoryService.hasExpiredPassword(passwordProfile, user)) {
                            log.warn("User {} has expired password", username);
                            session.setAttribute("changePasswordUser", fullUsername);

                            createAudit(request, false, principal, domainName, domainId);
                            return UserAuthorizationResponse.builder()
                                    .success(false)
                                    .license(true)
                                    .expiredPassword(true)
                                    .requireCaptcha(captchaService.requireCaptcha(session)
                                    || captchaService.requireCaptcha(fullUsername))
                                    .build();
                        }
                    }
                } else {
                    log.warn("User {} not found", fullUsername);
                }
            }

            // The factory picks the Authenticator from the principal, the session and the external
            // result. The LDAP error details further down depend on which implementation it
            // returns.
            Authenticator authenticator = AuthenticatorFactory.getAuthenticator(
                    principal, session, externalAuthenticationResult);

            if (authenticator.authenticate()) {
                // Counters are cleared under both keys, session id and full username, so earlier
                // failures stop forcing a captcha or counting toward a block.
                if (!isExternalDomain) {
                    blockedUserService.invalidateFailedLogins(fullUsername);
                    captchaService.invalidateFailedLogins(sessionId, fullUsername);
                }

                UserAuthorizationResponse resp;
                // This is the "admin" case let through by the license check: a successful login
                // still reports license false together with the validation message.
                if (licenseValidationError && username.equals("admin")) {
                    resp = UserAuthorizationResponse.builder()
                            .success(true)
                            .license(false)
                            .msg(licenseValidationMessage)
                            .build();
                } else {
                    resp = UserAuthorizationResponse.builder()
                            .success(true)
                            .license(true)
                            .build();
                }

                log.info("Uwierzytelnienie użytkownika: " + username + " w domenie: " + domainId + " powiodło się.");

                // A failure while setting the language is logged and swallowed, so it cannot turn
                // a successful login into a failure.
                try {
                    processLocaleForNewUser(fullUsername, AbstractI18N.getFromBrowserSettings(request));
                } catch (Exception ex) {
                    log.error("Nie można ustawić języka użytkownikowi: " + fullUsername, ex);
                }

                createAudit(request, true, principal, domainName, domainId);
                return resp;
            }

            // Stays false for external domains, whose failures are not counted locally.
            Boolean requireCaptcha = false;
            if (!isExternalDomain) {
                blockedUserService.registerFailedLoginAttempt(fullUsername);
                // Both the session and the user counters are incremented before requireCaptcha is
                // read, so the response already reflects the failure just recorded.
                captchaService.registerFailedLoginAttempt(sessionId, fullUsername);

                requireCaptcha = captchaService.requireCaptcha(session)
                || captchaService.requireCaptcha(fullUsername);
            }

            // buildUserAuthorizationResponse fills this map as a side effect. The same map then
            // passes the LDAP error details into the audit parameters.
            Map<String, Object> ldapError = new HashMap<String, Object>();
            UserAuthorizationResponse authResponse = buildUserAuthorizationResponse(
                    authenticator, requireCaptcha, ldapError).build();

            log.warn("Uwierzytelnienie użytkownika: " + username + " w domenie: " + domainId + " nie powiodło się.");
            createAudit(request, false, principal, domainName, domainId, ldapError);
            return authResponse;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);

            createAudit(request, false, null, domainName, domainId);
            return UserAuthorizationResponse.builder()
                    .success(false)
                    .requireCaptcha(captchaService.requireCaptcha(session))
                    .build();
        }
    }

    /**
     * Convenience overload for audits that carry no LDAP error details.
     */
    private static void createAudit(HttpServletRequest request, boolean success, WorkflowPrincipal principal,
            String domainName, String domainId) {
        createAudit(request, success, principal, domainName, domainId, null);
    }

    /**
     * The audit is not written here; it is stored as the "audit" request attribute. The
     * LinkedHashMap keeps the parameter order: username, domainId, user-agent fields, then LDAP
     * error fields when present.
     */
    private static void createAudit(HttpServletRequest request, boolean success, WorkflowPrincipal principal,
            String domainName, String domainId, Map<String, Object> ldapError) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        String userName = getAuditUserId(request, principal, domainName);
        params.put("username", userName);
        params.put("domainId", domainId == null ? "" : domainId);
        params.putAll(resolveUserAgentAuditParam(request));

        if (ldapError != null && !ldapError.isEmpty()) {
            params.put("error_code", ldapError.get("errorCode"));
            params.put("error_message", ldapError.get("rawErrorMessage"));
            params.put("error_explanation", ldapError.get("errorExplanation"));
        }

        request.setAttribute("audit", ManualAuditBuilder.getInstance()
                .username(userName)
                .type(getAuditType(principal))
                .success(success)
                .params(params)
                .build());
    }

    /**
     * A null principal (license, session-limit and exception paths) and any method other than
     * universal password or SSO map to the plain login audit type.
     */
    private static AuditTypes getAuditType(WorkflowPrincipal principal) {
        if (principal == null) {
            return AuditTypes.AUDIT_LOG_IN;
        }

        if (principal.getAuthenticationMethod() == LoginType.UNIVERSAL_PASSWORD) {
            return AuditTypes.AUDIT_LOG_IN_UNIVERSAL_PASSWORD;
        } else if (principal.getAuthenticationMethod() == LoginType.SSO) {
            return AuditTypes.AUDIT_AUTO_LOG_IN;
        } else {
            return AuditTypes.AUDIT_LOG_IN;
        }
    }

    /**
     * The "username" request parameter wins; the principal's name is used only when that parameter
     * is blank, for example on an SSO login without the parameter. A non-blank domain name is then
     * prepended with a slash, matching fullUsername.
     */
    private static String getAuditUserId(HttpServletRequest request, WorkflowPrincipal principal, String domainName) {
        String userName = request.getParameter("username");
        if (StringUtils.isBlank(userName) && principal != null) {
            userName = principal.getUsername();
        }

        if (StringUtils.isNotBlank(domainName)) {
            userName = domainName + "/" + userName;
        }
        return userName;
    }

    /**
     * The raw User-Agent header is always stored, even when it is null. A parse failure is logged,
     * and any parsed fields already added stay in the map.
     */
    public static Map<String, Object> resolveUserAgentAuditParam(HttpServletRequest request) {
        String rawUserAgent = request.getHeader("User-Agent");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("useragent", rawUserAgent);
        try {
            UserAgent userAgent = UserAgent.parseUserAgentString(rawUserAgent);
            Browser browser = userAgent.getBrowser();
            Version browserVersion = userAgent.getBrowserVersion();
            OperatingSystem operatingSystem = userAgent.getOperatingSystem();

            params.put("browser", browser.getName());
            params.put("browserVersion", browserVersion.getVersion());
            params.put("operatingSystem", operatingSystem.getName());
        } catch (Exception ex) {
            log.warn("Cannot parse User-Agent", ex);
        }
        return params;
    }

    /**
     * Creates a new DBManagement on every call and returns the domain record for the given id.
     */
    private static Domain getDomainTable(String domain) {
        DBManagement dbManagement = new DBManagement();
        return dbManagement.getDomain(domain);
    }

    /**
     * Runs in one Hibernate transaction, so the lookup, the write and the notification happen
     * together. A language is set only when the browser locale is non-null, supported and the user
     * has no language setting yet, so an existing choice is never overwritten.
     */
    private static void processLocaleForNewUser(final String username, final Locale browserLocale) {
        TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        template.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                if (browserLocale != null
                        && AbstractI18N.isLocaleSupported(browserLocale)
                        && !hasLanguageSetting(username)) {

                    log.debug("Brak ustawień języka dla użytkownika: " + username);
                    setUserLocale(username, browserLocale);
                    notifyUserAboutLanguage(username);
                    log.debug("Ustawiono język \"" + browserLocale.getLanguage() + "\" użytkownikowi \"" + username + "\"");
                }
            }
        });
    }

    /**
     * Both a null and an empty stored value count as no setting.
     */
    private static boolean hasLanguageSetting(String username) {
        UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
        String lang = userSettingsService.getSetting(username, UserSettingsService.UserSetting.LANGUAGE);
        return StringUtils.isNotEmpty(lang);
    }

    /**
     * Stores only the locale's language code, so a pl_PL browser locale is saved as "pl".
     */
    private static void setUserLocale(String username, Locale locale) {
        UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
        userSettingsService.setUserSetting(username, UserSettingsService.UserSetting.LANGUAGE, locale.getLanguage());
    }

    /**
     * Queues a non-failure notification from "System" to this single user, with the "languageName"
     * message inserted into the "newLanguageForUser" text.
     */
    private static void notifyUserAboutLanguage(String username) {
        Notification notification = new Notification();
        String languageTranslation = MessageHelper.getMessage("languageName");
        notification.setFailure(false);
        notification.setMessage(MessageHelper.getMessage("newLanguageForUser", new Object[] {languageTranslation}));
        notification.setSender("System");
        NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER, username);
        NotificationManager.add(notification, receiver);
    }

    /**
     * The LDAP-specific message is used only when the authenticator is an LdapAuthenticator whose
     * error code is neither UNKNOWN nor null; the code is assigned to error inside the condition.
     * All other failures get the generic message.
     */
    private static UserAuthorizationResponse.UserAuthorizationResponseBuilder buildUserAuthorizationResponse(
            Authenticator authenticator, Boolean requireCaptcha, Map<String, Object> ldapError) {
        UserAuthorizationResponse.UserAuthorizationResponseBuilder uasr = UserAuthorizationResponse.builder()
                .success(false)
                .license(true)
                .requireCaptcha(requireCaptcha);

        LdapErrorCodes error;
        if (authenticator instanceof LdapAuthenticator
                && ((LdapAuthenticator) authenticator).getErrorCode() != LdapErrorCodes.UNKNOWN
                && (error = ((LdapAuthenticator) authenticator).getErrorCode()) != null) {

            String rawErrorMessage = ((LdapAuthenticator) authenticator).getErrorMessage();
            String errorExplnation = MessageHelper.getMessage(error.getErrorMessage());

            ldapError.put("errorCode", error.toString());
            // Drops the first character and the last two characters of the raw message, so a
            // 10-character message keeps the characters at indices 1 through 7.
            ldapError.put("rawErrorMessage", rawErrorMessage.substring(1, rawErrorMessage.length() - 2));
            ldapError.put("errorExplanation", errorExplnation);

            uasr
                    .ldapError(true)
                    .msg(MessageHelper.getMessage("Nie_powiodla_sie_autoryzacja_w_serwerze_domenowym") + ". "
                    + MessageHelper.getMessage(error.getErrorMessage()) + ".");
        } else {
            uasr.msg(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie") + ".");
        }
        return uasr;
    }

    /**
     * Writes the serialized object as the whole body; the content type and encoding were already
     * set in authorizeUser.
     */
    private static void writeResponse(HttpServletResponse response, UserAuthorizationResponse responseObject)
            throws IOException {
        response.getWriter().write(mapper.writeValueAsString(responseObject));
    }
}
