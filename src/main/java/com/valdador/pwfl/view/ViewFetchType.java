package com.valdador.pwfl.view;

/**
 * Which search views ViewService.getViews returns: all of them, or the current user's public or
 * private ones.
 */
public enum ViewFetchType {
	ALL,
	PUBLIC,
	PRIVATE
}
