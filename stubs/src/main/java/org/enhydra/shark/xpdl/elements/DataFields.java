// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLElement;

public class DataFields extends XMLCollection {
	private static final long serialVersionUID = 1L;

	public DataFields(XMLElement parent, String name) {
		super(parent, name);
	}

	public DataField getDataField(String id) {
		return (DataField) getCollectionElement(id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public java.util.ArrayList<DataField> toElements() {
		return elements;
	}
}
