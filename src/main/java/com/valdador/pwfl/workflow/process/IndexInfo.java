package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The value of one index of a process, read with the process.
 */
@Getter
@AllArgsConstructor
public class IndexInfo {

	private final String id;
	private final String name;
	private final IndexType type;
	private final Object value;
}
