package com.valdador.pwfl.util.script;

/**
 * Kind of form scripts: for the desktop or mobile client, for every view of an activity or only
 * for its form or its history. Each kind has its own folder (e.g. DESKTOP_FORM = desktop/form).
 */
public enum ScriptType {

	DESKTOP,
	DESKTOP_FORM,
	DESKTOP_HISTORY,
	MOBILE,
	MOBILE_FORM,
	MOBILE_HISTORY;

	public String getFolder() {
		return name().toLowerCase().replace('_', '/');
	}
}
