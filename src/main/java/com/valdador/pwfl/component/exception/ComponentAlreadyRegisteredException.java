/*
 * Reports a component or AI tool id that is taken, keeping the id and the source that holds it.
 * Both public constructors reduce to one private constructor, which builds the message from the id
 * and from the source when there is one.
 */
package com.valdador.pwfl.component.exception;

import com.valdador.pwfl.ai.tool.AiToolDefinition;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

/**
 * A component (or AI tool) is already registered under the id; tells the id and the source that
 * registered it first.
 */
public class ComponentAlreadyRegisteredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String alreadyRegisteredId;
    /**
     * Transient, so after deserialization this field is null and only the id and the message
     * survive.
     */
    private final transient ComponentSource alreadyRegisteredSource;

    public ComponentAlreadyRegisteredException(WorkflowComponent alreadyRegistered) {
        this(alreadyRegistered.getId(), alreadyRegistered.getSource());
    }

    public ComponentAlreadyRegisteredException(AiToolDefinition alreadyRegistered) {
        this(alreadyRegistered.getId(), alreadyRegistered.getComponentSource());
    }

    private ComponentAlreadyRegisteredException(String id, ComponentSource source) {
        // With a null source the message ends after "is already registered", with no "by" part.
        super("Component [" + id + "] is already registered" + (source != null ? " by [" + source.getId() + "]" : ""));
        this.alreadyRegisteredId = id;
        this.alreadyRegisteredSource = source;
    }

    public String getAlreadyRegisteredId() {
        return alreadyRegisteredId;
    }

    public ComponentSource getAlreadyRegisteredSource() {
        return alreadyRegisteredSource;
    }

}
