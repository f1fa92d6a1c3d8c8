// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLElement;

public class Applications extends XMLCollection {
	private static final long serialVersionUID = 1L;

	public Applications(XMLElement parent, String name) {
		super(parent, name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public java.util.ArrayList<Application> toElements() {
		return elements;
	}
}
