// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexChoice;
import org.enhydra.shark.xpdl.XMLElement;

/** FormalParameters or ExternalReference of an application. */
public class ApplicationTypes extends XMLComplexChoice {
	private static final long serialVersionUID = 1L;

	public ApplicationTypes(XMLElement parent, String name) {
		super(parent, name);
	}

	public FormalParameters getFormalParameters() {
		XMLElement e = choice("FormalParameters");
		if (e == null) {
			e = new FormalParameters(this, "FormalParameters");
			choices.add(e);
		}
		return (FormalParameters) e;
	}
}
