package com.valdador.pwfl.view;

/**
 * Which search views ViewServiceImpl.getAvailableViews returns: all, the user's private ones (all,
 * not shared, shared to read, shared to edit) or the public ones (all, shared to read, shared to
 * edit).
 */
public enum DetailedViewFetchType {
	ALL,
	PRIVATE,
	PRIVATE_NOT_SHARED,
	PRIVATE_SHARED_TO_READ,
	PRIVATE_SHARED_TO_EDIT,
	PUBLIC,
	PUBLIC_SHARED_TO_READ,
	PUBLIC_SHARED_TO_EDIT
}
