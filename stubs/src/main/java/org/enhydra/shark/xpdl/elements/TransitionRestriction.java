// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** Join and split kinds of an activity. */
public class TransitionRestriction extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	public TransitionRestriction(XMLElement parent, String name) {
		super(parent, name);
	}

	public Join getJoin() {
		return child("Join", Join.class);
	}

	public Split getSplit() {
		return child("Split", Split.class);
	}
}
