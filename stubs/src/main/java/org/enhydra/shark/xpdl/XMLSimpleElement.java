// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

/** An XPDL element that only holds text. */
public class XMLSimpleElement extends XMLElement {
	private static final long serialVersionUID = 1L;

	public XMLSimpleElement(XMLElement parent, String name) {
		super(parent, name);
	}
}
