/*
 * Small lookups on an element's extended attributes; each looks only at the first attribute with
 * the given name, so later attributes with the same name are ignored.
 */
package com.valdador.pwfl.workflow.variable.type;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

public class ExtAttrUtils {
	
	private ExtAttrUtils() {}
	
	public static boolean hasExtAttr(ExtendedAttributes extAttrs, String extAttrName) {
		String extAttrValue = null;
		return hasExtAttr(extAttrs, extAttrName, extAttrValue);
	}
	
	/**
	 * A null expected value turns this into a presence test; otherwise the first attribute's value
	 * must match it ignoring case.
	 */
	public static boolean hasExtAttr(ExtendedAttributes extAttrs, String extAttrName, String extAttrValue) {
		ExtendedAttribute extAttr = extAttrs.getFirstExtendedAttributeForName(extAttrName);
		if(extAttr != null) {
			if(extAttrValue == null)
				return true;
			if (extAttr.getVValue().equalsIgnoreCase(extAttrValue))
				return true;
		}
		return false;
	}
	
	/**
	 * Boolean.TRUE becomes the text true, and since case is ignored it also matches an attribute
	 * written as TRUE.
	 */
	public static boolean hasExtAttr(ExtendedAttributes extAttrs, String extAttrName, Boolean extAttrValue) {
		return hasExtAttr(extAttrs, extAttrName, extAttrValue.toString());
	}
	
	public static String getExtAttrValue(ExtendedAttributes extAttrs, String extAttrName) {
		ExtendedAttribute extAttr = extAttrs.getFirstExtendedAttributeForName(extAttrName);
		if(extAttr != null)
			return extAttr.getVValue();
		return null;
	}
}
