// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.toolagent;

/** A parameter handed to an application: its names, mode, value and type. */
public class AppParameter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public String the_actual_name;
	public String the_formal_name;
	public String the_mode;
	public Object the_value;
	public Class the_class;

	public AppParameter() {
	}

	public AppParameter(String actualName, String formalName, String mode, Object value, Class cls) {
		this.the_actual_name = actualName;
		this.the_formal_name = formalName;
		this.the_mode = mode;
		this.the_value = value;
		this.the_class = cls;
	}
}
