// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;

/** A time limit of an activity and the exception raised when it passes. */
public class Deadline extends XMLComplexElement {
	private static final long serialVersionUID = 1L;

	public Deadline(XMLElement parent, String name) {
		super(parent, name);
	}

	public String getDeadlineCondition() {
		return text("DeadlineCondition");
	}

	public String getExceptionName() {
		return text("ExceptionName");
	}

	public String getExecution() {
		return text("Execution");
	}

	@Override
	public String toValue() {
		return getExecution() + ":" + getDeadlineCondition() + ":" + getExceptionName();
	}
}
