package com.valdador.pwfl.web.ui;

/**
 * A script injected into a part of the user interface by {@link WebScripts#inject(UIFragment, org.springframework.core.io.Resource)}.
 */
public interface ScriptInjection {

	/**
	 * Takes the script out of its part of the user interface again.
	 */
	void remove();

}
