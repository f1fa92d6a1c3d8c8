/*
 * Supplies a fixed set of five workflow tools. Each is built with the one TypesFactory that Spring
 * injects through the single constructor, so every tool produced shares that instance.
 */
package com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.factory;

import com.valdador.pwfl.workflow.editor.mcp.server.tools.WorkflowTool;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.CreateActivityTool;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.CreateTransitionTool;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.CreateVariableTool;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.SetProcessIdTool;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.SetProcessNameTool;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.types.TypesFactory;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BasicToolsFactory {

  private final TypesFactory typesFactory;

  public BasicToolsFactory(TypesFactory typesFactory) {
    this.typesFactory = typesFactory;
  }

  /**
   * Creates new tool instances on every call and returns them in an unmodifiable List.of list,
   * ordered process id, process name, activity, transition, variable; callers must copy the list
   * before adding or removing.
   */
  public List<WorkflowTool> getTools() {
    return List.of(
        new SetProcessIdTool(typesFactory),
        new SetProcessNameTool(typesFactory),
        new CreateActivityTool(typesFactory),
        new CreateTransitionTool(typesFactory),
        new CreateVariableTool(typesFactory)
    );
  }
}
