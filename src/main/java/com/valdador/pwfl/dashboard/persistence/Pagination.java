package com.valdador.pwfl.dashboard.persistence;

import lombok.Data;

/**
 * Paging of a dashboard list: offset, page size, the property sorted by and the direction (ASC or
 * DESC, any case); sort and direction may be null for the defaults.
 */
@Data
public class Pagination {

	private Integer start;

	private Integer limit;

	private String sort;

	private String dir;

}
