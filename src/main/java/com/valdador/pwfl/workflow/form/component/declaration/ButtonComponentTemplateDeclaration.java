package com.valdador.pwfl.workflow.form.component.declaration;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A named template of button components (process attribute) or an activity's reference to one,
 * which may override the action and the template's components.
 */
@Getter
public class ButtonComponentTemplateDeclaration {

	private final String id;
	private final String name;
	private final String action;
	@Setter
	private List<ButtonComponentDeclaration> components;

	public ButtonComponentTemplateDeclaration(String id, String name, String action) {
		this.id = id;
		this.name = name;
		this.action = action;
	}
}
