package com.valdador.pwfl.view;

/**
 * Who can use a saved search view: its owner only or everyone.
 */
public enum ViewAccessLevel {
	PRIVATE,
	PUBLIC
}
