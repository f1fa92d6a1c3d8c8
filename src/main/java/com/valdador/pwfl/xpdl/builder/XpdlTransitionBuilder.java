/*
 * Builds one XPDL Transition element joining two activity ids. Callers create it, optionally set a
 * condition, add line paths in drawing order and then call buildElement. The element gets a
 * Condition child only for a non-blank condition. It always carries three extended attributes: a
 * fixed orthogonal line style, a fixed rightward first-line direction and the joined path text.
 */
package com.valdador.pwfl.xpdl.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A transition between two activities, unconditional or with a condition, with the line drawn for
 * it on the map.
 */
public class XpdlTransitionBuilder extends XpdlBaseBuilder {

    private final String id;
    private final String from;
    private final String to;
    /**
     * Each path is turned into text only when buildElement runs, so further calls on a path after
     * adding it still show up in the built element.
     */
    private final List<XpdlLinePathBuilder> linePaths = new ArrayList<>();
    private String condition;

    private XpdlTransitionBuilder(String id, String from, String to) {
        this.id = id;
        this.from = from;
        this.to = to;
    }

    public static XpdlTransitionBuilder create(String id, String from, String to) {
        return new XpdlTransitionBuilder(id, from, to);
    }

    /**
     * Condition expression over the process variables; null or blank leaves the transition
     * unconditional.
     */
    public XpdlTransitionBuilder withCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public XpdlTransitionBuilder addLinePath(XpdlLinePathBuilder linePath) {
        linePaths.add(linePath);
        return this;
    }

    /**
     * The line paths go into LINE_PATH_DEF, separated by ";", in the order they were added.
     */
    @Override
    public Element buildElement(Document document) {
        Element transition = createElement(document, "Transition");
        transition.setAttribute("Id", id);
        transition.setAttribute("From", from);
        transition.setAttribute("To", to);

        if (condition != null && !condition.isBlank()) {
            Element conditionElement = createElement(document, "Condition");
            // CONDITION is the only condition type written; a condition cannot be marked as
            // OTHERWISE or EXCEPTION here.
            conditionElement.setAttribute("Type", "CONDITION");
            conditionElement.setTextContent(condition);
            transition.appendChild(conditionElement);
        }

        Element extendedAttributes = createElement(document, "ExtendedAttributes");
        addExtendedAttribute(document, extendedAttributes, "JaWE_GRAPH_TRANSITION_STYLE",
                XpdlTransitionStyle.NO_ROUTING_ORTHOGONAL.getValue());
        addExtendedAttribute(document, extendedAttributes, "FIRST_LINE_DIRECTION", XpdlFirstLineDirection.RIGHT.getValue());
        // With no paths added, joining yields an empty string, so LINE_PATH_DEF is still written,
        // with an empty value. Two paths "M 0 0 L 10 0" and "M 5 5" give "M 0 0 L 10 0;M 5 5".
        addExtendedAttribute(document, extendedAttributes, "LINE_PATH_DEF",
                linePaths.stream().map(XpdlLinePathBuilder::toString).collect(Collectors.joining(";")));
        transition.appendChild(extendedAttributes);
        return transition;
    }
}
