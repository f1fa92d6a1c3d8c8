/*
 * Holds a parsed error-handler declaration: its type plus the comment, user message, setter and
 * addErrorToComment parameters, each kept as an unevaluated parameter declaration. A static table
 * maps parameter ids to definitions with their expected types, which the handler factory looks up
 * when it evaluates each parameter.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.google.common.collect.Maps;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;

import java.util.Map;

import lombok.Data;

@Data
public class ApplicationErrorHandlerDeclaration {
    
    /**
     * Filled once at class load; the ids here must match the names the factory passes to
     * getParameterDefinition.
     */
    private static Map<String, ParameterDefinition<?>> definitions = Maps.newHashMap();
    static {
        definitions.put("comment", new ParameterDefinition<>("comment", Types.STRING));
        definitions.put("userMessage", new ParameterDefinition<>("userMessage", Types.STRING));
        definitions.put("variables", new ParameterDefinition<>("variables", Types.VARIABLE_ARRAY));
        definitions.put("values", new ParameterDefinition<>("values", Types.STRING_ARRAY));
        definitions.put("addErrorToComment", new ParameterDefinition<>("addErrorToComment", Types.BOOLEAN));
    }

    private ApplicationErrorHandlerType type;
    private ParameterDeclaration comment;
    private ParameterDeclaration userMessage;
    /**
     * Keyed by setter name; the factory reads only the "variables" and "values" entries.
     */
    private Map<String, ParameterDeclaration> setters;
    private ParameterDeclaration addErrorToComment;
    
    /**
     * Returns null for an id not in the table.
     */
    public static ParameterDefinition<?> getParameterDefinition(String parameterId){
        return definitions.get(parameterId);
    }
    
    public enum ApplicationErrorHandlerType {
        STOP,
        CONTINUE;
    }
}
