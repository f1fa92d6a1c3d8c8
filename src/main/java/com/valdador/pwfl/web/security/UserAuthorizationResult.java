package com.valdador.pwfl.web.security;

import com.valdador.pwfl.administration.authentication.LoginType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of a login: the user id (the login, prefixed with "domain/" for a domain login), how the
 * user logged in, whether the login succeeded, the error message of a refused login and whether the
 * user still has to pass the second factor (MFA).
 */
@Getter
@Setter
@AllArgsConstructor
public class UserAuthorizationResult {

	private String userId;
	private LoginType loginType;
	private boolean success;
	private String errorMessage;
	private boolean mfaRequired;
}
