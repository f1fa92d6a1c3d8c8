// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

import java.util.Iterator;

/** An XPDL element that holds a list of elements of one kind. */
public class XMLCollection extends XMLBaseForCollectionAndComplex {
	private static final long serialVersionUID = 1L;

	public XMLCollection(XMLElement parent, String name) {
		super(parent, name);
	}

	public int size() {
		return elements.size();
	}

	/** The element at the given position, or null when there is none (e.g. get(0) of an empty collection). */
	public XMLElement get(int i) {
		return i >= 0 && i < elements.size() ? (XMLElement) elements.get(i) : null;
	}

	public void add(XMLElement e) {
		e.setParent(this);
		elements.add(e);
		elementMap.put(e instanceof XMLCollectionElement ? ((XMLCollectionElement) e).getId() : e, e);
	}

	public boolean remove(XMLElement e) {
		elementMap.values().remove(e);
		return elements.remove(e);
	}

	public boolean containsElement(String id) {
		return getCollectionElement(id) != null;
	}

	/** The element whose Id is the given one, or null. */
	public XMLCollectionElement getCollectionElement(String id) {
		for (Iterator it = elements.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof XMLCollectionElement && ((XMLCollectionElement) o).getId().equals(id)) {
				return (XMLCollectionElement) o;
			}
		}
		return null;
	}
}
