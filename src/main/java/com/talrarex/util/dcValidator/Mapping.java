package com.talrarex.util.dcValidator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Mapowanie datachoosera: id mapowania, id elementu formularza, na ktory mapuje, i jego wartosc.
 */
@Getter
@AllArgsConstructor
public class Mapping {

	private final String mappingId;

	/** id zmiennej (elementu formularza) docelowej */
	private final String mappedEl;

	private final String value;
}
