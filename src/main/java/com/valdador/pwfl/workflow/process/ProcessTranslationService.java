/*
 * Reads the per-language name and description rows of one process by its id.
 */
package com.valdador.pwfl.workflow.process;

import java.util.List;

public interface ProcessTranslationService {

	List<ProcessTranslationTable> getByProcessId(String processId);
}
