package com.valdador.org.apache.struts.tiles;

import java.util.HashMap;
import java.util.Map;

/**
 * A tile definition of tiles-defs.xml: its name, the path of its layout page, its attributes and
 * the optional controller run before the layout is rendered.
 */
public class ComponentDefinition {

    private final String name;
    private final String path;
    private final Map<String, Object> attributes;
    private final String controllerClass;
    private Controller controller;

    public ComponentDefinition(String name, String path, Map<String, Object> attributes, String controllerClass) {
        this.name = name;
        this.path = path;
        this.attributes = new HashMap<>(attributes);
        this.controllerClass = controllerClass;
    }

    /**
     * A copy whose attributes can be changed without touching the original.
     */
    public ComponentDefinition(ComponentDefinition definition) {
        this(definition.name, definition.path, definition.attributes, definition.controllerClass);
        this.controller = definition.controller;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Sets an attribute. Direct content (true) is text the layout writes as it is; otherwise the
     * content names a page or definition to insert. Both are kept as the given content.
     */
    public void put(String name, Object content, boolean direct) {
        attributes.put(name, content);
    }

    /**
     * The controller of this definition, created from its class on first use; null when the
     * definition has none.
     */
    public Controller getOrCreateController() throws InstantiationException {
        if (controller == null && controllerClass != null) {
            try {
                controller = (Controller) Class.forName(controllerClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                InstantiationException exception = new InstantiationException(
                        "Cannot create controller " + controllerClass + " of definition " + name);
                exception.initCause(e);
                throw exception;
            }
        }
        return controller;
    }
}
