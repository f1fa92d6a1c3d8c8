package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.web.ui.UIFragment;

/**
 * Part of the user interface in which an action is shown (the process form or the process history),
 * with the UI fragment its scripts are injected into.
 */
public enum ActionUIFragment {

	FORM(UIFragment.FORM),
	HISTORY(UIFragment.HISTORY);

	private final UIFragment uiFragment;

	ActionUIFragment(UIFragment uiFragment) {
		this.uiFragment = uiFragment;
	}

	public UIFragment getUiFragment() {
		return uiFragment;
	}
}
