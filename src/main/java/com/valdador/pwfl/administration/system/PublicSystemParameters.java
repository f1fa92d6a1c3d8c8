package com.valdador.pwfl.administration.system;

/**
 * Class contains keys of public and prepared system parameters.
 * Every parameter is in the form of enumeration. 
 */
public enum PublicSystemParameters {
	
	/**
	 * The string passed to each constant is the stored parameter key, not the constant name; the
	 * finder looks parameters up by these strings.
	 */
	CUSTOM_HOLIDAYS("CustomHolidays"),
	SYSTEM_TYPE("SystemType");
	
	private String key;
	
	PublicSystemParameters(String key){
		this.key = key;
	}
	
	public String getKey(){
		return key;
	}
	
}
