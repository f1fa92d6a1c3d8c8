// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A flow from one activity to another. */
public class Transition extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	public Transition(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getName() {
		return text("Name");
	}

	public String getDescription() {
		return text("Description");
	}

	public String getFrom() {
		return text("From");
	}

	public String getTo() {
		return text("To");
	}

	/** The condition element (its Type attribute and its text). */
	public Condition getCondition() {
		return child("Condition", Condition.class);
	}

	/** Transitions keep no caches of their own (the activities' transition lists are built by the package). */
	public void initCaches() {
	}

	boolean isException() {
		String t = getCondition().getType();
		return "EXCEPTION".equals(t) || "DEFAULTEXCEPTION".equals(t);
	}

	public Activity getToActivity() {
		XMLElement p = getParent();
		while (p != null && !(p instanceof WorkflowProcess) && !(p instanceof ActivitySet)) {
			p = p.getParent();
		}
		if (p instanceof WorkflowProcess) {
			return ((WorkflowProcess) p).getActivity(getTo());
		}
		return p == null ? null : ((ActivitySet) p).getActivities().getActivity(getTo());
	}

	public ExtendedAttributes getExtendedAttributes() {
		return child("ExtendedAttributes", ExtendedAttributes.class);
	}
}
