/*
 * Declares the callback that drops the cached menu tabs held for one login.
 */
package com.valdador.pwfl.administration.user.listener;

public interface MenuTabCacheCleaner {

	public void clear(String login);
	
}
