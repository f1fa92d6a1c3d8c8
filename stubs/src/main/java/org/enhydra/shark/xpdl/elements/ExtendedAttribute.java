// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A name/value attribute of an XPDL element. */
public class ExtendedAttribute extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	public ExtendedAttribute(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getName() {
		return text("Name");
	}

	/** The Value attribute, else the element's text. */
	public String getVValue() {
		XMLElement v = get("Value");
		return v != null ? v.toValue() : toValue();
	}
}
