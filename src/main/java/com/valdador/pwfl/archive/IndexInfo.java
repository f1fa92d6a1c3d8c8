package com.valdador.pwfl.archive;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Value of one index of a document, with the index's definition (name, type, combo values and
 * order in the document class).
 */
@Getter
@Setter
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

	/**
	 * Name of the index in the current language, set by the document search.
	 */
	private String translatedName;

	public IndexInfo(Long id, String name, Object value, IndexType type, List<String> comboValues, Long order) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.type = type;
		this.comboValues = comboValues;
		this.order = order;
	}
}
