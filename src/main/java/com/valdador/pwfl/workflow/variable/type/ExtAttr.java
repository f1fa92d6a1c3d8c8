/*
 * Names of XPDL extended attributes, kept as string constants whose values equal their own names,
 * so code can look attributes up by name without repeating literals. In the code shown,
 * VariableType reads SUBTYPE and tests for DATA_CHOOSER through ExtAttrUtils, and ARRAY has the
 * same value as VariableSetsDiscoverer.ARRAY_ATTR.
 */
package com.valdador.pwfl.workflow.variable.type;

public final class ExtAttr {
	
	public static final String SUBTYPE = "SUBTYPE";
	
	public static final String READONLY = "READONLY";
	
	public static final String REQUIREMENT = "REQUIREMENT";
	
	public static final String SIZE = "SIZE";
	
	public static final String MIN_SIZE = "MIN_SIZE";
	
	public static final String EXTYPE = "EXTYPE";

	public static final String DATA_CHOOSER = "DATA_CHOOSER";
	
	public static final String DATA_CHOOSER_DEFINITION = "DATA_CHOOSER_DEFINITION";

	public static final String VALUES = "VALUES";

	public static final String DC_ALIGN = "DC_ALIGN";

	public static final String DT_FORMAT = "DT_FORMAT";

	public static final String FORMAT = "FORMAT";

	public static final String DT_HIDDEN = "DT_HIDDEN";

	public static final String DT_ALLOW_DECIMALS = "DT_ALLOW_DECIMALS";

	public static final String DT_DECIMAL_SEPARATOR = "DT_DECIMAL_SEPARATOR";

	public static final String DT_DECIMAL_PRECISION = "DT_DECIMAL_PRECISION";
	
	public static final String DECIMAL_PRECISION = "DECIMAL_PRECISION";

	public static final String DT_MENU_DISABLED = "DT_MENU_DISABLED";

	public static final String DT_SORTABLE = "DT_SORTABLE";

	public static final String DT_GROUPABLE = "DT_GROUPABLE";
	
	public static final String DT_LOCKABLE = "DT_LOCKABLE";

	public static final String DT_ALIGN = "DT_ALIGN";

	public static final String REG_EXPRESSION = "REG_EXPRESSION";
	
	public static final String THOUSAND_SEPARATOR = "THOUSAND_SEPARATOR";

	public static final String ARRAY = "ARRAY";
	
	public static final String MULTISELECT = "MULTISELECT";
	
	public static final String ALIGNMENT = "ALIGNMENT";

	/**
	 * The private constructor, together with final, keeps the class a constant holder that cannot
	 * be created or extended.
	 */
	private ExtAttr() {}

}
