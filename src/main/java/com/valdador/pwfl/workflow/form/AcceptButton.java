package com.valdador.pwfl.workflow.form;

import lombok.Getter;
import lombok.Setter;

/**
 * Button that accepts the activity: its label, the action name sent on acceptance, the JavaScript
 * run before it and whether the form is checked first.
 */
@Getter
@Setter
public class AcceptButton {

	private String buttonName;
	private String actionName;
	private String jsAction;
	private boolean checkForm;
}
