package com.talrarex.security.authentication;

/**
 * Sposób uwierzytelnienia użytkownika w systemie.
 */
public interface Authenticator {

	/**
	 * @return true jeśli użytkownik został uwierzytelniony
	 */
	boolean authenticate();
}
