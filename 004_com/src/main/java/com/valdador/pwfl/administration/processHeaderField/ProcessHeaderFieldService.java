package com.valdador.pwfl.administration.processHeaderField;

import java.util.List;

public interface ProcessHeaderFieldService {

	void saveProcessHeaderField(ProcessHeaderField processHeaderField);

	List<ProcessHeaderField> getProcessHeaderFields(String processDefId);
}
