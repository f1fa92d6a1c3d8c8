package com.valdador.pwfl.search;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sortowanie po jednej właściwości; bez podanego kierunku rosnąco.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Sorter {

	private String property;

	private SortDirection direction = SortDirection.ASC;

	public Sorter(String property) {
		this.property = property;
	}
}
