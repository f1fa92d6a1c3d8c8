// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.toolagent;

public class ToolAgentGeneralException extends org.enhydra.shark.api.RootException {
	public ToolAgentGeneralException() {
	}

	public ToolAgentGeneralException(String message) {
		super(message);
	}

	public ToolAgentGeneralException(String message, Throwable cause) {
		super(message, cause);
	}

	public ToolAgentGeneralException(Throwable cause) {
		super(cause);
	}
}
