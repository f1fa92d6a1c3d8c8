package com.valdador.pwfl.api.workflow.process.map.builder;

import com.valdador.pwfl.api.workflow.process.map.Process;

/**
 * The generated process map and the model's own short summary of what it did.
 */
public record ProcessBuildResult(Process process, String agentSummary) {
}
