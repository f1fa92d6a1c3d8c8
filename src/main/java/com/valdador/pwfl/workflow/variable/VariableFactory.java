/*
 * Declares paired builders of String-keyed variable maps, one returning ordinary variables and one
 * immutable ones, each taking a context map and a compatibleValuesTypes flag.
 */
package com.valdador.pwfl.workflow.variable;

import java.util.Map;

public interface VariableFactory {

    Map<String, Variable> createVariables(String processId, String activityId, Map<String, Object> context, boolean compatibleValuesTypes);
    Map<String, Variable> createImmutableVariables(String processId, String activityId, Map<String, Object> context, boolean compatibleValuesTypes);
	/**
	 * These overloads work from an XPDL package with process and activity definition ids instead
	 * of plain process and activity ids.
	 */
	Map<String, Variable> createVariables(org.enhydra.shark.xpdl.elements.Package pack, String processDefId, String activityDefId, Map<String, Object> context, boolean compatibleValuesTypes);
	Map<String, Variable> createImmutableVariables(org.enhydra.shark.xpdl.elements.Package pack, String processDefId, String activityDefId, Map<String, Object> context, boolean compatibleValuesTypes);

}
