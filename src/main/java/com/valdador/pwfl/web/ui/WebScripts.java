package com.valdador.pwfl.web.ui;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.ArrayListMultimap;

/**
 * Scripts (of the product and of plugins) injected into the parts of the user interface.
 */
@Component
public class WebScripts {

	private final ListMultimap<UIFragment, Resource> scripts = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

	/**
	 * Injects the script into the given part of the user interface.
	 *
	 * @return injection that takes the script out again
	 */
	public ScriptInjection inject(UIFragment fragment, Resource script) {
		Assert.notNull(fragment, "fragment is required");
		Assert.notNull(script, "script is required");
		scripts.put(fragment, script);
		return () -> scripts.remove(fragment, script);
	}

}
