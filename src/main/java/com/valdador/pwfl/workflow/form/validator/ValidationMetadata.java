/*
 * Value object with a Lombok builder and generated accessors that groups process and activity ids,
 * the activity context, the action name, two string tables of extended attributes, resolved
 * variables and confirmed validator ids.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ValidationMetadata {
    private String processId;
    private String activityId;
    private Map<String, Object> activityContext;
    private String actionName;
    private String[][] processExtAttrs;
    private String[][] activityExtAttrs;
    private Map<String, Variable> resolvedVariables;
    private Set<String> confirmedValidators;
}
