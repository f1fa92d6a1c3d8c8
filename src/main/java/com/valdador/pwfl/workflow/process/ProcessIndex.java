package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * A data field of a process definition kept as an index of its processes: its id, name and
 * type. A tabular index holds one value per row of the index table.
 */
@Getter
@Setter
public class ProcessIndex {

	private final String id;
	private final String name;
	private IndexType type;
	private boolean tabular;

	public ProcessIndex(String id, String name, IndexType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}
}
