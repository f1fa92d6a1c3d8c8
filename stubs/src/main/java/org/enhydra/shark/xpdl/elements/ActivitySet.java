// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A set of activities run as a block activity. */
public class ActivitySet extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	public ActivitySet(XMLElement parent, String name) {
		super(parent, name);
	}

	public Activities getActivities() {
		return child("Activities", Activities.class);
	}

	public Transitions getTransitions() {
		return child("Transitions", Transitions.class);
	}

	public ArrayList<Activity> getStartingActivities() {
		return starting(getActivities());
	}

	public ArrayList<Activity> getEndingActivities() {
		return ending(getActivities());
	}

	static ArrayList<Activity> starting(Activities acts) {
		ArrayList<Activity> r = new ArrayList<>();
		for (Object o : acts.toElements()) {
			if (((Activity) o).getIncomingTransitions().isEmpty()) {
				r.add((Activity) o);
			}
		}
		return r;
	}

	static ArrayList<Activity> ending(Activities acts) {
		ArrayList<Activity> r = new ArrayList<>();
		for (Object o : acts.toElements()) {
			if (((Activity) o).getOutgoingTransitions().isEmpty()) {
				r.add((Activity) o);
			}
		}
		return r;
	}

	static void link(Activities acts, Transitions trs) {
		for (Object o : acts.toElements()) {
			((Activity) o).initCaches();
		}
		for (Object o : trs.toElements()) {
			Transition t = (Transition) o;
			Activity from = (Activity) acts.getCollectionElement(t.getFrom());
			Activity to = (Activity) acts.getCollectionElement(t.getTo());
			if (from != null) {
				from.getOutgoingTransitions().add(t);
				if (t.isException()) {
					from.getExceptionalOutgoingTransitions().add(t);
				} else {
					from.getNonExceptionalOutgoingTransitions().add(t);
				}
			}
			if (to != null) {
				to.getIncomingTransitions().add(t);
			}
		}
	}
}
