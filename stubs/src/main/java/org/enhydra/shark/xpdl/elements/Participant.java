// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A role or person named as performer of activities. */
public class Participant extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	public Participant(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getName() {
		return text("Name");
	}

	public String getDescription() {
		return text("Description");
	}

	public ParticipantType getParticipantType() {
		return child("ParticipantType", ParticipantType.class);
	}

	public ExtendedAttributes getExtendedAttributes() {
		return child("ExtendedAttributes", ExtendedAttributes.class);
	}
}
