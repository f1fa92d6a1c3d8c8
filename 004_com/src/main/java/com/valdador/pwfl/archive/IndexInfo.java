package com.valdador.pwfl.archive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Value of one index of a document, with the index's definition (name, type, combo values and
 * order in the document class).
 */
@Getter
@Setter
@AllArgsConstructor
public class IndexInfo {

	private Long id;

	private String name;

	private Object value;

	private IndexType type;

	/**
	 * Allowed values of a LIST index; null for other types.
	 */
	private List<String> comboValues;

	private Long order;
}
