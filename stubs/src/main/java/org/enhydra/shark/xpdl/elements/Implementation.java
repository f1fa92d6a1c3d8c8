// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** No, Tool or SubFlow implementation of an activity. */
public class Implementation extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	private final ImplementationTypes implementationTypes = new ImplementationTypes(this, "ImplementationTypes");

	public Implementation(XMLElement parent, String name) {
		super(parent, name);
	}

	public ImplementationTypes getImplementationTypes() {
		return implementationTypes;
	}
}
