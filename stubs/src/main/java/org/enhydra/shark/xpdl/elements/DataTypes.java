// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexChoice;
import org.enhydra.shark.xpdl.XMLElement;

/** BasicType, DeclaredType or another type of a variable. */
public class DataTypes extends XMLComplexChoice {
	private static final long serialVersionUID = 1L;

	public DataTypes(XMLElement parent, String name) {
		super(parent, name);
	}

	public BasicType getBasicType() {
		XMLElement e = choice("BasicType");
		if (e == null) {
			e = new BasicType(this, "BasicType");
			choices.add(e);
		}
		return (BasicType) e;
	}
}
