// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A call of an application from an activity. */
public class Tool extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	public Tool(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getType() {
		return text("Type");
	}

	public ExtendedAttributes getExtendedAttributes() {
		return child("ExtendedAttributes", ExtendedAttributes.class);
	}
}
