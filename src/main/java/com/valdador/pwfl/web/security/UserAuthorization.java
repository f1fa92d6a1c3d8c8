package com.valdador.pwfl.web.security;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.NextSessionNotAllowedException;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Login of the REST API: the same licence, session limit, blocked account and authenticator steps
 * as the login servlet, without the captcha of the login page.
 */
@Component
public class UserAuthorization {

	private static final Logger log = LoggerFactory.getLogger(UserAuthorization.class);

	private static final String ADMIN = "admin";
	private static final String UNIVERSAL_PASSWORD_DISABLED = "DISABLED";

	@Autowired
	private DomainService domainService;

	@Autowired
	private UserService userService;

	@Autowired
	private BlockedUserService blockedUserService;

	/**
	 * @param domainId      id of the LDAP domain, null for the system's own users
	 * @param loginToSession whether the session becomes the user's session (else only checked)
	 * @return the user id on success
	 * @throws UserAuthorizationException when the login is refused
	 */
	public String authorizeUser(String userName, String password, Long domainId, HttpSession session,
			boolean loginToSession) {
		return authorizeUserWithMetaResult(userName, password, domainId, session, loginToSession, false).getUserId();
	}

	/**
	 * @throws UserAuthorizationException when the login is refused (licence, session limit, blocked
	 *         account, wrong credentials)
	 */
	public UserAuthorizationResult authorizeUserWithMetaResult(String userName, String password, Long domainId,
			HttpSession session, boolean loginToSession, boolean isMobile) {
		if (StringUtils.isBlank(userName) || password == null) {
			throw new UserAuthorizationException(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie"), null);
		}
		Domain domain = domainId != null ? domainService.getDomain(domainId) : null;
		if (domainId != null && domain == null) {
			throw new UserAuthorizationException(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie"), LoginType.LDAP);
		}
		WorkflowPrincipal principal = domain == null ? new WorkflowPrincipal(userName, password)
				: new WorkflowPrincipal(userName, password, domainId.toString(), domain.getDomainName());
		principal.setMobile(isMobile);
		String userId = domain == null ? userName : domain.getDomainName() + "/" + userName;
		LoginType loginType = domain != null ? LoginType.LDAP
				: isUniversalPassword(password) ? LoginType.UNIVERSAL_PASSWORD : LoginType.PLUSWORKFLOW;

		// A licence problem lets only the administrator in; the session limit holds for everyone.
		String licenseValidationMessage = LicenseVerificator.validateOnLogin();
		if (StringUtils.isNotEmpty(licenseValidationMessage) && !ADMIN.equals(userName)) {
			log.warn("Wystąpił problem z licencją systemu: {}", licenseValidationMessage);
			throw new UserAuthorizationException(MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ". "
					+ MessageHelper.getMessage("Skontaktuj_sie_z_administratorem_systemu") + ".", loginType);
		}
		if (!LicenseVerificator.isNextSessionAllowed()) {
			throw new UserAuthorizationException(new NextSessionNotAllowedException().getMessageTranslated(), loginType);
		}

		// The groups are fetched with the user: the password profile of the blocking check reads them.
		User user = domain == null ? userService.getUser(userId, "groups") : null;
		if (user != null && blockedUserService.isUserBlocked(user)) {
			log.warn("User {} is blocked", userId);
			throw new UserAuthorizationException(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie"), loginType);
		}

		Authenticator authenticator = AuthenticatorFactory.getAuthenticator(principal, loginToSession ? session : null, null);
		if (!authenticator.authenticate()) {
			if (domain == null) {
				blockedUserService.registerFailedLoginAttempt(userId);
			}
			log.warn("Uwierzytelnienie użytkownika: {} w domenie: {} nie powiodło się.", userName, domainId);
			throw new UserAuthorizationException(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie"), loginType);
		}
		if (domain == null) {
			blockedUserService.invalidateFailedLogins(userId);
		}
		User loggedUser = userService.getUser(userId);
		return new UserAuthorizationResult(userId, loginType, true, null, loggedUser != null && loggedUser.isUseMfa());
	}

	private boolean isUniversalPassword(String password) {
		String universalPassword = SystemProperties.getPassword(DefinedSystemParameter.UNIVERSAL_PASSWORD);
		return !UNIVERSAL_PASSWORD_DISABLED.equalsIgnoreCase(universalPassword) && password.equals(universalPassword);
	}
}
