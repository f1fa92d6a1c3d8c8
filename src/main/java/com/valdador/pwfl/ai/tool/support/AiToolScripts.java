/*
 * After a registration pass, adds browser scripts for newly registered tools whose class carries
 * AiToolComponentScript. The annotation gives a classpath location and the UI fragments it
 * targets. The script is injected through WebScripts once for each distinct fragment, and the
 * results collect in the inherited scripts list.
 */
package com.valdador.pwfl.ai.tool.support;

import com.valdador.pwfl.ai.tool.AiToolDefinition;
import com.valdador.pwfl.ai.tool.annotation.AiToolComponentScript;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;

import java.util.Arrays;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class AiToolScripts extends AbstractScripts {

	public AiToolScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry,
			WebScripts webScripts) {
		super(resourceLoader, componentRegistry, webScripts);
	}

	@Override
	public void injectScripts(RegistrationSummary summary) {
		// Only the tools in this registration summary are handled, not every tool in the registry.
		for (AiToolDefinition definition : summary.getRegisteredTools()) {
			Class<?> source = definition.getAiToolClass();
			if (source.isAnnotationPresent(AiToolComponentScript.class)) {
				injectToolScript(source);
			}
		}
	}
	
	private void injectToolScript(Class<?> clazz) {
		AiToolComponentScript script = clazz.getAnnotation(AiToolComponentScript.class);
		Resource resource = resourceLoader.getResource("classpath:" + script.value());
		// A missing resource stops the whole pass with IllegalArgumentException, so tools later in
		// the summary get no scripts.
		if (!resource.exists()) {
			throw new IllegalArgumentException("Resource specified in @ToolComponentScript annotation ["
					+ resource.getDescription() + "] does not exists");
		}
		ActionUIFragment[] fragments = script.fragments();
		// Duplicate UI fragments are dropped, so a script is injected only once per target even
		// when several fragments map to it.
		Arrays.stream(fragments)
			  .map(ActionUIFragment::getUiFragment)
			  .distinct()
			  .forEach(uiFragment -> scripts.add(webScripts.inject(uiFragment, resource)));
	}
}
