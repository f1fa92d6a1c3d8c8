/*
 * Spring component wrapping the static SessionManager call so session invalidation can be injected
 * into other beans.
 */
package com.valdador.pwfl.web;

import com.talrarex.util.SessionManager;

import org.springframework.stereotype.Component;

@Component
public class SessionManagerBean {

	public void invalidateSession(String userName, boolean checkIfSessionMoreThanOne) {
		SessionManager.invalidateSession(userName, checkIfSessionMoreThanOne);
	}
}
