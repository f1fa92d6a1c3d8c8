/*
 * Direction of a Sorter; a Sorter without a direction uses ASC.
 */
package com.valdador.pwfl.search;

public enum SortDirection {
	ASC, DESC
}
