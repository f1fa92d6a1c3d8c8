package com.valdador.pwfl.ai.tool;

import java.util.List;
import java.util.Optional;

/**
 * The registered AI tools and their execution.
 */
public interface AiToolService {

    List<AiToolDefinition> getTools();

    List<AiToolDefinition> getToolsByPluginId(String pluginId);

    Optional<AiToolDefinition> findToolById(String id);

    /**
     * @throws com.valdador.pwfl.component.exception.ComponentNotRegisteredException when no tool has the id
     */
    String executeTool(String toolId, String input);
}
