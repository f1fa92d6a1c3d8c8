// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** An XPDL activity definition. */
public class Activity extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	/** Activity kinds as getActivityType gives them. */
	public static final int ROUTE = 0;
	public static final int NO = 1;
	public static final int TOOL = 2;
	public static final int SUBFLOW = 3;
	public static final int BLOCK = 4;

	private transient ArrayList<Transition> incoming = new ArrayList<>();
	private transient ArrayList<Transition> outgoing = new ArrayList<>();
	private transient ArrayList<Transition> exceptionalOutgoing = new ArrayList<>();
	private transient ArrayList<Transition> nonExceptionalOutgoing = new ArrayList<>();
	private final ActivityTypes activityTypes = new ActivityTypes(this, "ActivityTypes");
	private final Deadlines deadlines = new Deadlines(this, "Deadlines");

	public Activity(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getName() {
		return text("Name");
	}

	public String getDescription() {
		return text("Description");
	}

	public String getPerformer() {
		return text("Performer");
	}

	public ActivityTypes getActivityTypes() {
		return activityTypes;
	}

	public int getActivityType() {
		XMLElement ch = activityTypes.getChoosen();
		if (ch == null || "Route".equals(ch.toName())) {
			return ROUTE;
		}
		if ("BlockActivity".equals(ch.toName())) {
			return BLOCK;
		}
		XMLElement impl = ((Implementation) ch).getImplementationTypes().getChoosen();
		if (impl instanceof Tools) {
			return TOOL;
		}
		if (impl instanceof SubFlow) {
			return SUBFLOW;
		}
		return NO;
	}

	public Deadlines getDeadlines() {
		return deadlines;
	}

	public TransitionRestrictions getTransitionRestrictions() {
		return child("TransitionRestrictions", TransitionRestrictions.class);
	}

	public ExtendedAttributes getExtendedAttributes() {
		return child("ExtendedAttributes", ExtendedAttributes.class);
	}

	public ArrayList<Transition> getIncomingTransitions() {
		return incoming;
	}

	public ArrayList<Transition> getOutgoingTransitions() {
		return outgoing;
	}

	public ArrayList<Transition> getExceptionalOutgoingTransitions() {
		return exceptionalOutgoing;
	}

	public ArrayList<Transition> getNonExceptionalOutgoingTransitions() {
		return nonExceptionalOutgoing;
	}

	public void initCaches() {
		incoming = new ArrayList<>();
		outgoing = new ArrayList<>();
		exceptionalOutgoing = new ArrayList<>();
		nonExceptionalOutgoing = new ArrayList<>();
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		initCaches();
	}
}
