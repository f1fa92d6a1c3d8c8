// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

/** An XML attribute of an XPDL element. */
public class XMLAttribute extends XMLElement {
	private static final long serialVersionUID = 1L;

	public XMLAttribute(XMLElement parent, String name) {
		super(parent, name);
	}
}
