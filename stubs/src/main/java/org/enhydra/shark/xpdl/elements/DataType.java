// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** The type of a variable or parameter. */
public class DataType extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	private final DataTypes dataTypes = new DataTypes(this, "DataTypes");

	public DataType(XMLElement parent, String name) {
		super(parent, name);
	}

	public DataTypes getDataTypes() {
		return dataTypes;
	}
}
