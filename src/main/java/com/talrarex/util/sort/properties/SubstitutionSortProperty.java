/*
 * Maps each sortable column of the substitution list to a query property path by handing back the
 * path of the SubstitutionProperty constant it wraps.
 */
package com.talrarex.util.sort.properties;

import com.valdador.pwfl.administration.substitution.SubstitutionProperty;

/**
 * Kolumny listy zastepstw, po ktorych mozna sortowac (nazwa stalej = sortName kolumny).
 */
public enum SubstitutionSortProperty implements SortProperty {

	PROCESSDEFID(SubstitutionProperty.PROCESSDEFID),
	ROLE_ID(SubstitutionProperty.ROLE_ID),
	SUBSTITUTED_USERNAME(SubstitutionProperty.SUBSTITUTED_USERNAME),
	SUBSTITUTE_USERNAME(SubstitutionProperty.SUBSTITUTE_USERNAME),
	START_DATE(SubstitutionProperty.START_DATE),
	FINISH_DATE(SubstitutionProperty.FINISH_DATE);

	private final SubstitutionProperty substitutionProperty;

	SubstitutionSortProperty(SubstitutionProperty substitutionProperty) {
		this.substitutionProperty = substitutionProperty;
	}

	@Override
	public String getProperty() {
		// The path is not stored here, so a change to a SubstitutionProperty path changes sorting
		// by that column as well.
		return substitutionProperty.getProperty();
	}
}
