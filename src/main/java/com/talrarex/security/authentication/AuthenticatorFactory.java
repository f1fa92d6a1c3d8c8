package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.security.AuthenticationResult;

import jakarta.servlet.http.HttpSession;

/**
 * Wybiera sposób uwierzytelnienia: wynik zewnętrznego uwierzytelnienia (SSO), logowanie
 * domenowe (LDAP) lub logowanie do systemu.
 */
public class AuthenticatorFactory {

	private static final String SYSTEM_DOMAIN = "plusworkflow";

	private AuthenticatorFactory() {
	}

	/**
	 * @param externalAuthenticationResult wynik uwierzytelnienia SSO lub null
	 */
	public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session,
			AuthenticationResult externalAuthenticationResult) {
		if (externalAuthenticationResult != null) {
			return new SsoAuthenticator(principal, session, externalAuthenticationResult);
		}
		if (!SYSTEM_DOMAIN.equals(principal.getDomainId())) {
			return new LdapAuthenticator(principal, session);
		}
		return new StandardAuthenticator(principal, session);
	}
}
