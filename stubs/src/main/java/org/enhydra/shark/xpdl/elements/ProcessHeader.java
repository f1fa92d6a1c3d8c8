// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** The header of an XPDL process definition. */
public class ProcessHeader extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	public ProcessHeader(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getDescription() {
		return text("Description");
	}
}
