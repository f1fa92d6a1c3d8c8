/*
 * Hooks run around system login, each taking a user name and a LoginType and returning a String.
 */
package com.valdador.pwfl.administration.authentication;


public interface AuthenticationInterceptorService {

	String runBeforeSystemLogin(String username, LoginType loginType);

	String runReverseBeforeSystemLogin(String username, LoginType loginType);
}
