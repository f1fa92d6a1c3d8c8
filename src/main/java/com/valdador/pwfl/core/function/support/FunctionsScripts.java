/*
 * Injects the classpath script named by @FunctionsScript on each function source class into two UI
 * fragments, FORM and HISTORY. Every injection handle is kept so removeAll can undo them. Classes
 * come from the multimap's distinct keys, and unannotated classes are skipped. A missing resource
 * throws IllegalArgumentException, and injections made earlier in the same call stay recorded.
 */
package com.valdador.pwfl.core.function.support;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.core.function.Function;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;
import com.valdador.pwfl.web.ui.ScriptInjection;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;

public class FunctionsScripts {

	private final WebScripts webScripts;
	private final ResourceLoader resourceLoader;
	private final List<ScriptInjection> scripts = Lists.newArrayList();

	public FunctionsScripts(ResourceLoader resourceLoader, WebScripts webScripts) {
		Assert.notNull(resourceLoader, "[Assertion failed] - this argument is required; it must not be null");
		Assert.notNull(webScripts, "[Assertion failed] - this argument is required; it must not be null");
		this.resourceLoader = resourceLoader;
		this.webScripts = webScripts;
	}

	public void injectScripts(Multimap<Class<?>, Function> functions) {
		for (Class<?> source : functions.keySet()) {
			injectScripts(source);
		}
	}

	private void injectScripts(Class<?> clazz) {
		if (clazz.isAnnotationPresent(FunctionsScript.class)) {
			FunctionsScript script = clazz.getAnnotation(FunctionsScript.class);
			// The annotation value is prefixed with classpath:, so it names a resource path on the
			// plugin's classpath.
			Resource resource = resourceLoader.getResource("classpath:" + script.value());
			if (!resource.exists()) {
				throw new IllegalArgumentException("Resource specified in @FunctionsScript annotation [" + resource.getDescription() + "] on class " + clazz.getName() + " does not exists");
			}
			// The same resource is injected twice, and each call returns its own handle. An
			// annotated class therefore adds two entries to the list, and removeAll removes both.
			scripts.add(webScripts.inject(UIFragment.FORM, resource));
			scripts.add(webScripts.inject(UIFragment.HISTORY, resource));
		}
	}

	public void removeAll() {
		for (ScriptInjection injection : scripts) {
			injection.remove();
		}
	}

}
