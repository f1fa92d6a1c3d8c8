// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

import java.util.ArrayList;

/** An XPDL element that holds one of several possible child elements. */
public class XMLComplexChoice extends XMLElement {
	private static final long serialVersionUID = 1L;

	protected ArrayList choices = new ArrayList();
	protected XMLElement choosen;

	public XMLComplexChoice(XMLElement parent, String name) {
		super(parent, name);
	}

	public ArrayList getChoices() {
		return choices;
	}

	public XMLElement getChoosen() {
		return choosen;
	}

	public void setChoosen(XMLElement e) {
		if (e != null) {
			e.setParent(this);
			if (!choices.contains(e)) {
				choices.add(e);
			}
		}
		this.choosen = e;
	}

	/** The choice of the given element name, or null. */
	protected XMLElement choice(String elementName) {
		for (Object o : choices) {
			if (((XMLElement) o).toName().equals(elementName)) {
				return (XMLElement) o;
			}
		}
		return null;
	}

	@Override
	public void setReadOnly(boolean ro) {
		super.setReadOnly(ro);
		for (Object o : choices) {
			((XMLElement) o).setReadOnly(ro);
		}
	}
}
