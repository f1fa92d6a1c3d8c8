package com.valdador.org.apache.struts.tiles;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletRequest;

/**
 * Attributes of the tile being rendered. The context of the current render is kept on the
 * request, so nested tiles see and extend the same one.
 */
public class ComponentContext {

    private static final String CONTEXT_ATTRIBUTE = ComponentContext.class.getName();

    private final Map<String, Object> attributes;

    public ComponentContext(Map<String, Object> attributes) {
        this.attributes = attributes != null ? new HashMap<>(attributes) : new HashMap<>();
    }

    public static ComponentContext getContext(ServletRequest request) {
        return (ComponentContext) request.getAttribute(CONTEXT_ATTRIBUTE);
    }

    public static void setContext(ComponentContext context, ServletRequest request) {
        request.setAttribute(CONTEXT_ATTRIBUTE, context);
    }

    /**
     * Adds the given attributes whose names this context does not hold yet.
     */
    public void addMissing(Map<String, Object> defaultAttributes) {
        if (defaultAttributes != null) {
            defaultAttributes.forEach(attributes::putIfAbsent);
        }
    }
}
