// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

/** An XPDL element with attributes and named child elements. */
public class XMLComplexElement extends XMLBaseForCollectionAndComplex {
	private static final long serialVersionUID = 1L;

	public XMLComplexElement(XMLElement parent, String name) {
		super(parent, name);
	}

	/** The child (attribute or element) of the given name, or null. */
	public XMLElement get(String childName) {
		return (XMLElement) elementMap.get(childName);
	}

	public void add(XMLElement child) {
		child.setParent(this);
		elements.add(child);
		if (!elementMap.containsKey(child.toName())) {
			elementMap.put(child.toName(), child);
		}
	}

	/** Text value of the named child, "" when absent. */
	protected String text(String childName) {
		XMLElement e = get(childName);
		return e == null ? "" : e.toValue();
	}

	protected void setText(String childName, String v) {
		XMLElement e = get(childName);
		if (e == null) {
			e = new XMLAttribute(this, childName);
			add(e);
		}
		e.setValue(v);
	}

	/** The named child, created empty (of the given type) when the document had none. */
	@SuppressWarnings("unchecked")
	protected <T extends XMLElement> T child(String childName, Class<T> type) {
		XMLElement e = get(childName);
		if (e == null) {
			e = XMLUtil.newElement(type, this, childName);
			add(e);
		}
		return (T) e;
	}
}
