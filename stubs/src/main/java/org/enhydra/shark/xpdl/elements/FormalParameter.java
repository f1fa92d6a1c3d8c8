// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A parameter of a process or application. */
public class FormalParameter extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	public FormalParameter(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getMode() {
		return text("Mode");
	}

	public String getDescription() {
		return text("Description");
	}

	public DataType getDataType() {
		return child("DataType", DataType.class);
	}
}
