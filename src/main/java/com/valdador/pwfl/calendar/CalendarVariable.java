/*
 * Variable entry shown with a calendar, holding an id, display name and value, built directly or
 * from a search result variable.
 */
package com.valdador.pwfl.calendar;

import com.talrarex.util.AdvanceSearchResult;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CalendarVariable {

	private String id;
	private String name;
	private String value;

	/**
	 * Copies the search variable's name into id, viewname into name and displayValue into value.
	 */
	public CalendarVariable(AdvanceSearchResult.AdvanceVariable advanceVariable) {
		id = advanceVariable.getName();
		name = advanceVariable.getViewname();
		value = advanceVariable.getDisplayValue();
	}

}
