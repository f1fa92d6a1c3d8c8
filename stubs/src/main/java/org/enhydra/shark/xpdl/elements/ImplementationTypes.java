// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexChoice;
import org.enhydra.shark.xpdl.XMLElement;

public class ImplementationTypes extends XMLComplexChoice {
	private static final long serialVersionUID = 1L;

	private final Tools tools = new Tools(this, "Tools");

	public ImplementationTypes(XMLElement parent, String name) {
		super(parent, name);
	}

	public Tools getTools() {
		return tools;
	}

	public SubFlow getSubFlow() {
		XMLElement e = choice("SubFlow");
		if (e == null) {
			e = new SubFlow(this, "SubFlow");
			choices.add(e);
		}
		return (SubFlow) e;
	}
}
