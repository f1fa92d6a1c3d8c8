/*
 * Holds one loop being gathered: the start tool, which is invoked again to get the condition
 * before each pass, and the body tools in their original order.
 */
package com.valdador.pwfl.workflow.activity.locking;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.enhydra.shark.xpdl.elements.Tool;

public class LoopContext {

    @Getter
    private final Tool startLoopTool;

    @Getter
    private final List<Tool> loopTools;

    public LoopContext(Tool startLoopTool) {
        this.startLoopTool = startLoopTool;
        this.loopTools = new ArrayList<>();
    }

    public void addTool(Tool tool) {
        this.loopTools.add(tool);
    }
}
