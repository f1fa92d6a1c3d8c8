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

	/** The Java class name values of this type take. */
	public String getJavaType() {
		switch (dataTypes.getBasicType().getType()) {
			case "STRING":
				return "java.lang.String";
			case "INTEGER":
				return "java.lang.Long";
			case "FLOAT":
				return "java.lang.Double";
			case "BOOLEAN":
				return "java.lang.Boolean";
			case "DATETIME":
				return "java.util.Date";
			default:
				return "java.lang.Object";
		}
	}
}
