package com.talrarex.util.comparators;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a map by their values (e.g. user ids by real name); keys with equal values
 * keep their own order, so a sorted map built with it loses no entry.
 */
public class MapValueComparator implements Comparator<String> {

	private final Map<String, String> base;

	public MapValueComparator(Map<String, String> base) {
		this.base = base;
	}

	@Override
	public int compare(String key1, String key2) {
		String value1 = base.get(key1);
		String value2 = base.get(key2);
		int byValue = value1 == null ? (value2 == null ? 0 : -1) : (value2 == null ? 1 : value1.compareTo(value2));
		return byValue != 0 ? byValue : key1.compareTo(key2);
	}
}
