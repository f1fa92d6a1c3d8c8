package com.valdador.pwfl.xpdl.builder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A manual activity of one participant, placed at the given offset of the process map, with the
 * variables of its form and its accept buttons; or a route activity (a gateway) that only joins and
 * splits the flow.
 */
public class XpdlActivityBuilder extends XpdlBaseBuilder {

    private final String id;
    private final String name;
    private final String performer;
    private final int xOffset;
    private final int yOffset;
    private final List<XpdlActivityVariableBuilder> variables = new ArrayList<>();
    private final List<String> acceptButtonIds = new ArrayList<>();
    private boolean route;
    private String joinType;
    private String splitType;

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

    /**
     * A route activity: no form, completed by the engine as soon as it starts.
     */
    public static XpdlActivityBuilder createRoute(String id, String performer, int xOffset, int yOffset) {
        XpdlActivityBuilder activity = new XpdlActivityBuilder(id, id, performer, xOffset, yOffset);
        activity.route = true;
        return activity;
    }

    /**
     * Join of the incoming transitions ("AND" or "XOR"); null writes none.
     */
    public XpdlActivityBuilder withJoin(String joinType) {
        this.joinType = joinType;
        return this;
    }

    /**
     * Split of the outgoing transitions ("AND" or "XOR"); null writes none.
     */
    public XpdlActivityBuilder withSplit(String splitType) {
        this.splitType = splitType;
        return this;
    }

    /**
     * An accept button: accepting with it sets the process variable Action to the button id, which
     * the conditions of outgoing transitions can compare.
     */
    public XpdlActivityBuilder addAcceptButton(String buttonId) {
        acceptButtonIds.add(buttonId);
        return this;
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
     * Children in the XPDL 1.0 order: Implementation (Route), Performer (not of a route), StartMode, FinishMode,
     * TransitionRestrictions, ExtendedAttributes (form variables in the given order, accept
     * buttons, then the map position).
     */
    @Override
    public Element buildElement(Document document) {
        Element activity = createElement(document, "Activity");
        activity.setAttribute("Id", id);
        activity.setAttribute("Name", name);

        if (route) {
            activity.appendChild(createElement(document, "Route"));
        } else {
            Element implementation = createElement(document, "Implementation");
            implementation.appendChild(createElement(document, "No"));
            activity.appendChild(implementation);
        }

        if (!route) {
            // a route has no performer (the participant stays only as its lane on the map); the
            // package validator takes an activity with a role performer for a task with a form
            Element performerElement = createElement(document, "Performer");
            performerElement.setTextContent(performer);
            activity.appendChild(performerElement);
            Element startMode = createElement(document, "StartMode");
            startMode.appendChild(createElement(document, "Manual"));
            activity.appendChild(startMode);
            Element finishMode = createElement(document, "FinishMode");
            finishMode.appendChild(createElement(document, "Manual"));
            activity.appendChild(finishMode);
        }

        if (joinType != null || splitType != null) {
            Element restrictions = createElement(document, "TransitionRestrictions");
            Element restriction = createElement(document, "TransitionRestriction");
            if (joinType != null) {
                Element join = createElement(document, "Join");
                join.setAttribute("Type", joinType);
                restriction.appendChild(join);
            }
            if (splitType != null) {
                Element split = createElement(document, "Split");
                split.setAttribute("Type", splitType);
                restriction.appendChild(split);
            }
            restrictions.appendChild(restriction);
            activity.appendChild(restrictions);
        }

        Element extendedAttributes = createElement(document, "ExtendedAttributes");
        for (XpdlActivityVariableBuilder variable : variables) {
            addExtendedAttribute(document, extendedAttributes, variable.getExtendedAttributeName(), variable.getId());
        }
        for (String buttonId : acceptButtonIds) {
            addExtendedAttribute(document, extendedAttributes, "ACTION_ACCEPT_BUTTON",
                    "actionName=" + buttonId + "\naction=Action=" + buttonId);
        }
        addExtendedAttribute(document, extendedAttributes, "JaWE_GRAPH_PARTICIPANT_ID", performer);
        addExtendedAttribute(document, extendedAttributes, "JaWE_GRAPH_OFFSET", xOffset + "," + yOffset);
        activity.appendChild(extendedAttributes);
        return activity;
    }
}
