package com.valdador.plugin.dashboard.web.support;

import com.valdador.pwfl.web.ui.DivanteColor;

import lombok.Getter;
import lombok.Setter;

/**
 * New metadata of a user dashboard: name, description, abbreviation, colour and whether its copy
 * button is hidden.
 */
@Getter
@Setter
public class UpdateForm {

	private String name;

	private String description;

	private String abbreviation;

	private DivanteColor color;

	private boolean hideCopyButton;

}
