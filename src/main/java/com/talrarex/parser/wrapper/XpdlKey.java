package com.talrarex.parser.wrapper;

/**
 * Klucz tlumaczenia elementu definicji procesu (XPDL) w pakiecie tlumaczen I18Nxpdl.
 * Klucz elementu zaczyna sie od klucza elementu nadrzednego, np.
 * <code>pakiet.proces.activity.zadanie</code>, wiec klucz pakietu jest przedrostkiem
 * kluczy wszystkich jego elementow.
 */
public class XpdlKey {

	protected static final String SEPARATOR = ".";
	protected static final String DESC_SUFFIX = SEPARATOR + "desc";

	private final String key;

	protected XpdlKey(String key) {
		this.key = key;
	}

	protected XpdlKey(XpdlKey parent, String type, Object id) {
		this(parent.getKey() + SEPARATOR + (type != null ? type + SEPARATOR : "") + id);
	}

	public static Package forPackage(String packageId) {
		return new Package(packageId);
	}

	/**
	 * Klucz nazwy elementu.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Klucz opisu elementu.
	 */
	public String getKeyDesc() {
		return key + DESC_SUFFIX;
	}

	@Override
	public String toString() {
		return key;
	}
}
