package com.valdador.pwfl.view.dto;

/**
 * Right of a user to a search view: its owner, or shared to edit or to preview.
 */
public enum ViewRightLevel {
	OWNER,
	EDIT,
	PREVIEW
}
