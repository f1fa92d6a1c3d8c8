package com.valdador.pwfl.xpdl.builder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A manual activity of one participant, placed at the given offset of the process map, with the
 * variables of its form.
 */
class XpdlActivityBuilder extends XpdlBaseBuilder {

    private final String id;
    private final String name;
    private final String performer;
    private final int xOffset;
    private final int yOffset;
    private final List<XpdlActivityVariableBuilder> variables = new ArrayList<>();

    private XpdlActivityBuilder(String id, String name, String performer, int xOffset, int yOffset) {
        this.id = id;
        this.name = name;
        this.performer = performer;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public static XpdlActivityBuilder create(String id, String name, String performer, int xOffset, int yOffset) {
        return new XpdlActivityBuilder(id, name, performer, xOffset, yOffset);
    }

    public XpdlActivityBuilder withVariables(List<XpdlActivityVariableBuilder> variables) {
        this.variables.clear();
        this.variables.addAll(variables);
        return this;
    }

    public String getId() {
        return id;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    /**
     * Children in the XPDL 1.0 order: Implementation, Performer, StartMode, FinishMode,
     * ExtendedAttributes (form variables in the given order, then the map position).
     */
    @Override
    public Element buildElement(Document document) {
        Element activity = createElement(document, "Activity");
        activity.setAttribute("Id", id);
        activity.setAttribute("Name", name);

        Element implementation = createElement(document, "Implementation");
        implementation.appendChild(createElement(document, "No"));
        activity.appendChild(implementation);

        Element performerElement = createElement(document, "Performer");
        performerElement.setTextContent(performer);
        activity.appendChild(performerElement);

        Element startMode = createElement(document, "StartMode");
        startMode.appendChild(createElement(document, "Manual"));
        activity.appendChild(startMode);
        Element finishMode = createElement(document, "FinishMode");
        finishMode.appendChild(createElement(document, "Manual"));
        activity.appendChild(finishMode);

        Element extendedAttributes = createElement(document, "ExtendedAttributes");
        for (XpdlActivityVariableBuilder variable : variables) {
            addExtendedAttribute(document, extendedAttributes, variable.getExtendedAttributeName(), variable.getId());
        }
        addExtendedAttribute(document, extendedAttributes, "JaWE_GRAPH_PARTICIPANT_ID", performer);
        addExtendedAttribute(document, extendedAttributes, "JaWE_GRAPH_OFFSET", xOffset + "," + yOffset);
        activity.appendChild(extendedAttributes);
        return activity;
    }
}
