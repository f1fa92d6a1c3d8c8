package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.search.Pagination;

import lombok.Getter;

/**
 * What a component (data chooser) is asked for: the page and sorting, the text typed by the user
 * (null for none) and the row of a grid the query is made for (null outside grids).
 */
@Getter
public class ComponentQueryData {

	private final Pagination pagination;
	private final String query;
	private final Integer rowIndex;

	public ComponentQueryData(Pagination pagination, String query) {
		this(pagination, query, null);
	}

	public ComponentQueryData(Pagination pagination, String query, Integer rowIndex) {
		this.pagination = pagination;
		this.query = query;
		this.rowIndex = rowIndex;
	}
}
