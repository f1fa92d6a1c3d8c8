// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexChoice;
import org.enhydra.shark.xpdl.XMLElement;

/** Route, Implementation or BlockActivity of an activity. */
public class ActivityTypes extends XMLComplexChoice {
	private static final long serialVersionUID = 1L;

	public ActivityTypes(XMLElement parent, String name) {
		super(parent, name);
	}

	public Implementation getImplementation() {
		XMLElement e = choice("Implementation");
		if (e == null) {
			e = new Implementation(this, "Implementation");
			choices.add(e);
		}
		return (Implementation) e;
	}
}
