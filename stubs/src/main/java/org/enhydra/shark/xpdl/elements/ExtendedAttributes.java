// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

import org.enhydra.shark.utilities.SequencedHashMap;
import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLElement;

/** Name/value attributes of an XPDL element. */
public class ExtendedAttributes extends XMLCollection {
	private static final long serialVersionUID = 1L;

	/** Attributes by name, each name to the list of attributes bearing it. */
	public SequencedHashMap eaMap = new SequencedHashMap();

	public ExtendedAttributes(XMLElement parent, String name) {
		super(parent, name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void add(XMLElement e) {
		super.add(e);
		ArrayList<ExtendedAttribute> l = (ArrayList<ExtendedAttribute>) eaMap.get(((ExtendedAttribute) e).getName());
		if (l == null) {
			l = new ArrayList<>();
			eaMap.put(((ExtendedAttribute) e).getName(), l);
		}
		l.add((ExtendedAttribute) e);
	}

	public boolean containsElement(String name) {
		return eaMap.containsKey(name);
	}

	public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
		ArrayList l = (ArrayList) eaMap.get(name);
		return l == null || l.isEmpty() ? null : (ExtendedAttribute) l.get(0);
	}

	public ArrayList getElementsForName(String name) {
		ArrayList l = (ArrayList) eaMap.get(name);
		return l == null ? new ArrayList() : new ArrayList(l);
	}

	@Override
	@SuppressWarnings("unchecked")
	public java.util.ArrayList<ExtendedAttribute> toElements() {
		return elements;
	}
}
