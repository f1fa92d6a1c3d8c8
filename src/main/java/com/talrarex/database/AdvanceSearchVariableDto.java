package com.talrarex.database;

import lombok.Builder;
import lombok.Getter;

/**
 * A variable of a view's advanced search ({@link AdvanceSearchVariableTable}) with its name
 * translated for the current user.
 */
@Getter
@Builder
public class AdvanceSearchVariableDto {

	private final Long id;
	private final String viewId;
	private final String name;
	private final String translatedName;
}
