// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

import java.io.Serializable;

/** One node of a loaded XPDL package: a name, a text value and its parent node. */
public class XMLElement implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	protected XMLElement parent;
	protected String name;
	protected String value = "";
	protected boolean readOnly;

	public XMLElement(XMLElement parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public String toName() {
		return name;
	}

	public String toValue() {
		return value;
	}

	public void setValue(String v) {
		this.value = v == null ? "" : v;
	}

	public XMLElement getParent() {
		return parent;
	}

	public void setParent(XMLElement parent) {
		this.parent = parent;
	}

	public boolean isEmpty() {
		return value == null || value.isEmpty();
	}

	public void setReadOnly(boolean ro) {
		this.readOnly = ro;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/** Walks up to the package that holds this node (null when detached). */
	public org.enhydra.shark.xpdl.elements.Package getMainPackage() {
		XMLElement e = this;
		while (e != null && !(e instanceof org.enhydra.shark.xpdl.elements.Package)) {
			e = e.getParent();
		}
		return (org.enhydra.shark.xpdl.elements.Package) e;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return value;
	}
}
