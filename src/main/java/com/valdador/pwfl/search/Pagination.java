package com.valdador.pwfl.search;

import lombok.Data;

/**
 * Sortowanie i stronicowanie wyników: od którego wiersza i ile wierszy.
 */
@Data
public class Pagination {

	private Sorter sorter;

	private Integer start;

	private Integer limit;

	public static Pagination create(Sorter sorter, Integer start, Integer limit) {
		Pagination pagination = new Pagination();
		pagination.setSorter(sorter);
		pagination.setStart(start);
		pagination.setLimit(limit);
		return pagination;
	}
}
