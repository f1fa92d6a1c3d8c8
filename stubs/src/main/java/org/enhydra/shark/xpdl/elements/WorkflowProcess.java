// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** An XPDL process definition. */
public class WorkflowProcess extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	public WorkflowProcess(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getName() {
		return text("Name");
	}

	public String getAccessLevel() {
		return text("AccessLevel");
	}

	public Package getPackage() {
		return getMainPackage();
	}

	public ProcessHeader getProcessHeader() {
		return child("ProcessHeader", ProcessHeader.class);
	}

	public FormalParameters getFormalParameters() {
		return child("FormalParameters", FormalParameters.class);
	}

	public FormalParameter getFormalParameter(String id) {
		return (FormalParameter) getFormalParameters().getCollectionElement(id);
	}

	public DataFields getDataFields() {
		return child("DataFields", DataFields.class);
	}

	/** A variable of the process, else of its package. */
	public DataField getDataField(String id) {
		DataField df = (DataField) getDataFields().getCollectionElement(id);
		if (df == null && getPackage() != null) {
			df = (DataField) getPackage().getDataFields().getCollectionElement(id);
		}
		return df;
	}

	public Participants getParticipants() {
		return child("Participants", Participants.class);
	}

	/** A participant of the process, else of its package. */
	public Participant getParticipant(String id) {
		Participant p = (Participant) getParticipants().getCollectionElement(id);
		if (p == null && getPackage() != null) {
			p = getPackage().getParticipant(id);
		}
		return p;
	}

	public Applications getApplications() {
		return child("Applications", Applications.class);
	}

	public Activities getActivities() {
		return child("Activities", Activities.class);
	}

	public ActivitySets getActivitySets() {
		return child("ActivitySets", ActivitySets.class);
	}

	/** An activity of the process or of one of its activity sets. */
	public Activity getActivity(String id) {
		Activity a = (Activity) getActivities().getCollectionElement(id);
		if (a == null) {
			for (Object as : getActivitySets().toElements()) {
				a = (Activity) ((ActivitySet) as).getActivities().getCollectionElement(id);
				if (a != null) {
					break;
				}
			}
		}
		return a;
	}

	public Transitions getTransitions() {
		return child("Transitions", Transitions.class);
	}

	public ExtendedAttributes getExtendedAttributes() {
		return child("ExtendedAttributes", ExtendedAttributes.class);
	}

	/** Package variables, then process variables, then formal parameters, by id. */
	public Map getAllVariables() {
		Map m = new LinkedHashMap();
		if (getPackage() != null) {
			for (Object o : getPackage().getDataFields().toElements()) {
				m.put(((DataField) o).getId(), o);
			}
		}
		for (Object o : getDataFields().toElements()) {
			m.put(((DataField) o).getId(), o);
		}
		for (Object o : getFormalParameters().toElements()) {
			m.put(((FormalParameter) o).getId(), o);
		}
		return m;
	}

	public ArrayList<Activity> getStartingActivities() {
		return ActivitySet.starting(getActivities());
	}

	public ArrayList<Activity> getEndingActivities() {
		return ActivitySet.ending(getActivities());
	}

	void initCaches() {
		ActivitySet.link(getActivities(), getTransitions());
		for (Object as : getActivitySets().toElements()) {
			ActivitySet.link(((ActivitySet) as).getActivities(), ((ActivitySet) as).getTransitions());
		}
	}
}
