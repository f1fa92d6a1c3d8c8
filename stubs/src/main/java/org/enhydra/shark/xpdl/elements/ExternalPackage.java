// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A reference to another XPDL package file. */
public class ExternalPackage extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	public ExternalPackage(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getHref() {
		return text("href");
	}
}
