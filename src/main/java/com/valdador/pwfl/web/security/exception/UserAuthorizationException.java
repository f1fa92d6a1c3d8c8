package com.valdador.pwfl.web.security.exception;

import com.valdador.pwfl.administration.authentication.LoginType;

import lombok.Getter;

/**
 * A login refused; the message is translated for the user, the login type tells how the login was
 * tried (null when not known yet).
 */
@Getter
public class UserAuthorizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final LoginType loginType;

	public UserAuthorizationException(String message, LoginType loginType) {
		super(message);
		this.loginType = loginType;
	}
}
