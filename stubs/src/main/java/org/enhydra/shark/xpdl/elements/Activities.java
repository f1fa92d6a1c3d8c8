// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLElement;

public class Activities extends XMLCollection {
	private static final long serialVersionUID = 1L;

	public Activities(XMLElement parent, String name) {
		super(parent, name);
	}

	public Activity getActivity(String id) {
		return (Activity) getCollectionElement(id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public java.util.ArrayList<Activity> toElements() {
		return elements;
	}
}
