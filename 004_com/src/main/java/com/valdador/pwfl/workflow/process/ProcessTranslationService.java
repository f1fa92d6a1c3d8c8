package com.valdador.pwfl.workflow.process;

import java.util.List;

public interface ProcessTranslationService {

	void setDao(ProcessTranslationDao dao);

	List<ProcessTranslationTable> getByProcessId(String processId);
}
