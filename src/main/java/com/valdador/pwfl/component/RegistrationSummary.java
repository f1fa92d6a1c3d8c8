package com.valdador.pwfl.component;

import com.valdador.pwfl.ai.tool.AiToolDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Outcome of registering the components of one source: the components and tools registered, the
 * ids that were already registered (with the id of the source holding them) and the classes that
 * could not be turned into components.
 */
public class RegistrationSummary {

    private final List<WorkflowComponent> registeredComponents = new ArrayList<>();
    private final List<AiToolDefinition> registeredTools = new ArrayList<>();
    private final Map<String, String> duplicatedComponents = new LinkedHashMap<>();
    private final List<Class<?>> invalidComponents = new ArrayList<>();

    public void addRegisteredComponent(WorkflowComponent component) {
        registeredComponents.add(component);
    }

    public void addRegisteredTool(AiToolDefinition tool) {
        registeredTools.add(tool);
    }

    public void addDuplicatedComponent(String componentId, String sourceId) {
        duplicatedComponents.put(componentId, sourceId);
    }

    public void addInvalidComponent(Class<?> componentClass) {
        invalidComponents.add(componentClass);
    }

    public List<WorkflowComponent> getRegisteredComponents() {
        return registeredComponents;
    }

    public List<AiToolDefinition> getRegisteredTools() {
        return registeredTools;
    }

    /**
     * Component id to the id of the source that registered it first.
     */
    public Map<String, String> getDuplicatedComponents() {
        return duplicatedComponents;
    }

    public List<Class<?>> getInvalidComponents() {
        return invalidComponents;
    }

}
