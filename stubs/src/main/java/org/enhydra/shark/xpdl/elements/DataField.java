// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A variable of a package or process definition. */
public class DataField extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	public DataField(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getName() {
		return text("Name");
	}

	public String getDescription() {
		return text("Description");
	}

	public boolean getIsArray() {
		return "TRUE".equalsIgnoreCase(text("IsArray"));
	}

	public String getInitialValue() {
		return text("InitialValue");
	}

	public String getLength() {
		return text("Length");
	}

	public DataType getDataType() {
		return child("DataType", DataType.class);
	}

	public ExtendedAttributes getExtendedAttributes() {
		return child("ExtendedAttributes", ExtendedAttributes.class);
	}
}
