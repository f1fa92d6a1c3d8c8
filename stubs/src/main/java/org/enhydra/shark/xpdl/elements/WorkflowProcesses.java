// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLElement;

public class WorkflowProcesses extends XMLCollection {
	private static final long serialVersionUID = 1L;

	public WorkflowProcesses(XMLElement parent, String name) {
		super(parent, name);
	}

	public WorkflowProcess getWorkflowProcess(String id) {
		return (WorkflowProcess) getCollectionElement(id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public java.util.ArrayList<WorkflowProcess> toElements() {
		return elements;
	}
}
