package com.valdador.pwfl.ai.tool;

import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.translation.LocalizedString;

import lombok.Getter;

import org.springframework.util.ClassUtils;

/**
 * A registered AI tool: what its builder was given, the tool instance that executes it and the
 * source (system or plugin) it was registered from.
 */
@Getter
public class AiToolDefinition {

    private final String id;
    private final LocalizedString name;
    private final LocalizedString userDescription;
    private final LocalizedString aiDescription;
    private final String inputJsonSchema;
    private final AiToolScope scope;
    private final AiTool implementation;
    private final ComponentSource componentSource;

    public AiToolDefinition(AiToolBuilder builder, AiTool implementation, ComponentSource componentSource) {
        this.id = builder.getId();
        this.name = builder.getName();
        this.userDescription = builder.getUserDescription();
        this.aiDescription = builder.getAiDescription();
        this.inputJsonSchema = builder.getInputJsonSchema();
        this.scope = builder.getScope();
        this.implementation = implementation;
        this.componentSource = componentSource;
    }

    /**
     * The class of the tool instance (the class carrying the tool's annotations), behind any
     * Spring proxy.
     */
    public Class<?> getAiToolClass() {
        return ClassUtils.getUserClass(implementation);
    }
}
