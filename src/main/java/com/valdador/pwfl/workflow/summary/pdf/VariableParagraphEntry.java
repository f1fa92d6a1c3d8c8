package com.valdador.pwfl.workflow.summary.pdf;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A variable printed in the summary's variable paragraph: its translated name and formatted value.
 */
@Getter
@AllArgsConstructor
class VariableParagraphEntry {

	private final String name;
	private final String value;

}
