package com.valdador.plugin.dashboard.gadget;

/**
 * Typed gadget setting that can be read and written either as a value or as a string.
 */
public interface Property<T> {

	/**
	 * Retrieve property name
	 */
	public String getName();

	/**
	 * Retrieve property type.
	 */
	public String getType();
	
	/**
	 * Pole mowi czy wlasciwosc jest edytowalna czy nie. W przypadku edytowalnej
	 * wlasciwosci pojawi sie formularz, gdzie uzytkownik bedzie mogl samodzielnie
	 * zmieniac jej wartosc. W przypadku niezmienialnej wlasciwosci, formularz nie
	 * pojawi sie. 
	 * 
	 * @return <code>true</code> jeśli wlasciwosc jest edytowalna, a <code>false</code> jeśli nie.
	 */
	public boolean isEditable();
	
	public T getValue();
	
	public void setValue(T value);
	
	/**
	 * String form used for storage and forms; null when no value is set.
	 */
	public String getRawValue();
	
	public void setRawValue(String rawValue);
	
	/**
	 * Returns a detached instance with the same name, value and editability, so changing the copy
	 * leaves this one unchanged.
	 */
	public Property<T> copy();
	
	public void setEditable(boolean editable);
	
}
