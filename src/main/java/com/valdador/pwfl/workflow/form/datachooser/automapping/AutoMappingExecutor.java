/*
 * Runs the data choosers' automappings that a config describes over grid rows.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;


public interface AutoMappingExecutor {

	AutoMappingTaskResult applyDataChoosersAutoMappings(AutoMappingExecutorConfig config);
}
