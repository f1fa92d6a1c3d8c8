// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A call of another process from an activity. */
public class SubFlow extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	public SubFlow(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getExecution() {
		return text("Execution");
	}
}
