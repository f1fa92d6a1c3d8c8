package com.valdador.pwfl.workflow.process.util;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a new process is built from: the process definition (and its package), the user who
 * creates it, its initial variables and whether it is started at once.
 */
@Getter
@Setter
@NoArgsConstructor
public class ProcessBuilderDefinition {

	private String processDefId;
	private String creator;
	private String packageId;
	private Map<String, Object> variables = new HashMap<>();
	private boolean autoStart = true;

	public ProcessBuilderDefinition(String processDefId, String creator, String packageId) {
		this.processDefId = processDefId;
		this.creator = creator;
		this.packageId = packageId;
	}
}
