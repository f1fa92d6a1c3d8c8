// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

import java.util.ArrayList;

import org.enhydra.shark.utilities.SequencedHashMap;

/** Common base of the XPDL nodes that hold other nodes. */
public class XMLBaseForCollectionAndComplex extends XMLElement {
	private static final long serialVersionUID = 1L;

	protected ArrayList elements = new ArrayList();
	/** Child elements by name (complex elements) or by id (collections), in document order. */
	protected SequencedHashMap elementMap = new SequencedHashMap();

	public XMLBaseForCollectionAndComplex(XMLElement parent, String name) {
		super(parent, name);
	}

	public ArrayList toElements() {
		return elements;
	}

	@Override
	public void setReadOnly(boolean ro) {
		super.setReadOnly(ro);
		for (Object o : elements) {
			((XMLElement) o).setReadOnly(ro);
		}
	}

	@Override
	public boolean isEmpty() {
		return elements.isEmpty() && super.isEmpty();
	}
}
