// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** An application declared in a package or process. */
public class Application extends XMLCollectionElement {
	private static final long serialVersionUID = 1L;

	private final ApplicationTypes applicationTypes = new ApplicationTypes(this, "ApplicationTypes");

	public Application(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getName() {
		return text("Name");
	}

	public String getDescription() {
		return text("Description");
	}

	public ApplicationTypes getApplicationTypes() {
		return applicationTypes;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return child("ExtendedAttributes", ExtendedAttributes.class);
	}
}
