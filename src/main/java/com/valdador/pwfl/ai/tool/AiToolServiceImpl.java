/*
 * Exposes the tools held by the workflow component registry: listing them, filtering by owning
 * plugin, lookup by id and running a tool on string input. Each call reads the registry afresh,
 * and no state is kept here.
 */
package com.valdador.pwfl.ai.tool;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@Provides(AiToolService.class)
public class AiToolServiceImpl implements AiToolService {

	@Autowired
	private WorkflowComponentRegistry componentRegistry;

	@Override
	public List<AiToolDefinition> getTools() {
		// Copied into a new list, so callers can change the result without touching the registry's
		// collection.
		return new ArrayList<>(componentRegistry.getTools());
	}

	@Override
	public List<AiToolDefinition> getToolsByPluginId(String pluginId) {
		// A tool matches when the id of its component source equals pluginId exactly.
		return componentRegistry.getTools().stream()
				.filter(toolDefinition -> pluginId.equals(toolDefinition.getComponentSource().getId()))
				.collect(Collectors.toList());
	}

	@Override
	public Optional<AiToolDefinition> findToolById(String id) {
		return Optional.ofNullable(componentRegistry.getTool(id));
	}

	@Override
	public String executeTool(String toolId, String input) {
		Assert.hasText(toolId, "Tool id must not be empty");
		AiToolDefinition definition = componentRegistry.getTool(toolId);
		// A definition that has no implementation is treated the same as an unknown id.
		if (definition == null || definition.getImplementation() == null) {
			throw new ComponentNotRegisteredException("Tool [" + toolId + "] is not registered.");
		}
		try {
			return definition.getImplementation().execute(input);
		} catch (Exception e) {
			// Any exception from the tool, checked or unchecked, is rethrown as
			// IllegalStateException carrying the tool id and the original cause.
			throw new IllegalStateException("Tool [" + toolId + "] execution failed: " + e.getMessage(), e);
		}
	}
}
