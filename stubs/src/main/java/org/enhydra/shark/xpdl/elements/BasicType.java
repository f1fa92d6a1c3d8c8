// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A basic variable type: STRING, INTEGER, FLOAT, DATETIME, BOOLEAN... */
public class BasicType extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	public BasicType(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getType() {
		return text("Type");
	}
}
