/*
 * Collects browser-side validator scripts for workflow components listed in a registration
 * summary. For each component it looks up a validator source class, reads that class's
 * @ValidatorsScript classpath path, and has the web scripts layer inject the resource into the
 * form UI fragment, adding each result to the inherited scripts list.
 */
package com.valdador.pwfl.workflow.form.validator.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;
import com.valdador.pwfl.workflow.form.validator.annotation.ValidatorsScript;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class ValidatorsScripts extends AbstractScripts {

	public ValidatorsScripts(ResourceLoader resourceLoader,
			WorkflowComponentRegistry componentRegistry, WebScripts webScripts) {
		super(resourceLoader, componentRegistry, webScripts);
	}

	@Override
	public void injectScripts(RegistrationSummary summary) {
		for (WorkflowComponent definition : summary.getRegisteredComponents()) {
			// Components without a validator source class yield null and are skipped.
			Class<?> source = componentRegistry.getValidatorSourceClass(definition.getId());
			if (source != null) {
				injectScripts(source);
			}
		}		
	}
	
	protected void injectScripts(Class<?> source) {
		ValidatorsScript script = source.getAnnotation(ValidatorsScript.class);
		// Classes without the annotation add nothing and raise no error.
		if (script == null) {
			return;
		}
		
		// The annotation value is taken relative to the classpath root, so "js/v.js" resolves as
		// "classpath:js/v.js".
		Resource resource = resourceLoader.getResource("classpath:" + script.value());
		if (!resource.exists()) {
			// A missing resource aborts the whole summary loop.
			throw new IllegalArgumentException("Resource specified in @ValidatorsScript annotation [" + resource.getDescription() + "] does not exists");
		}
		
		scripts.add(webScripts.inject(UIFragment.FORM, resource));
	}

}
