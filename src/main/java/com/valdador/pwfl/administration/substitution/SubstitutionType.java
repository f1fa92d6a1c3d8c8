/*
 * Lists the four substitution display scopes; toString returns each one's mixed-case display text,
 * like "SubOu".
 */
package com.valdador.pwfl.administration.substitution;

public enum SubstitutionType
{
	ALL("All"),
	OU("Ou"),
	USER("User"),
	SUBOU("SubOu");
	
	private String type;

    private SubstitutionType(String type) {
        this.type = type;
    }
    
    public String toString() {
        return this.type;
    }

}
