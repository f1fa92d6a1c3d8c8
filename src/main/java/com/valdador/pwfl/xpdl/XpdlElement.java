package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Node of the difference tree between two versions of an XPDL package: the element (its type and
 * name), the differences found on it and the nodes of the elements it contains.
 */
@Getter
public class XpdlElement {

    private final XpdlElementType type;
    private final List<XpdlElementDifference> differences;
    private final XpdlElement parent;
    private final String name;
    private final List<XpdlElement> children = new ArrayList<>();

    public XpdlElement(XpdlElementType type, List<XpdlElementDifference> differences, XpdlElement parent) {
        this(type, differences, parent, null);
    }

    public XpdlElement(XpdlElementType type, List<XpdlElementDifference> differences, XpdlElement parent, String name) {
        this.type = type;
        this.differences = differences;
        this.parent = parent;
        this.name = name;
    }

    public void addChildren(List<XpdlElement> children) {
        this.children.addAll(children);
    }
}
