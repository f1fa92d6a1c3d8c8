package com.valdador.pwfl.audit.formatter;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Turns the raw parameters of an audit entry into the ordered, displayable parameters of that entry.
 */
public abstract class Formatter {

	public abstract LinkedHashMap<String, String> format(HashMap<String, String> map);
}
