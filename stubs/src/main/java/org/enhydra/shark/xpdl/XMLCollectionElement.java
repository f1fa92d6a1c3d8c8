// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

/** An XPDL element that stands in a collection under its Id. */
public class XMLCollectionElement extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	public XMLCollectionElement(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getId() {
		return text("Id");
	}

	public void setId(String id) {
		setText("Id", id);
	}
}
