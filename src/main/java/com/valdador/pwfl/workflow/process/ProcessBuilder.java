/*
 * Turns a ProcessBuilderDefinition into a ProcessEntity; build may throw any checked exception.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

public interface ProcessBuilder {

	ProcessEntity build(ProcessBuilderDefinition pbd) throws Exception;

}
