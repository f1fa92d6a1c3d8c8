// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.utilities;

import java.util.LinkedHashMap;

/** A hash map that keeps insertion order. */
public class SequencedHashMap extends LinkedHashMap {
	private static final long serialVersionUID = 1L;

	public SequencedHashMap() {
		super();
	}

	public SequencedHashMap(int initialSize) {
		super(initialSize);
	}
}
