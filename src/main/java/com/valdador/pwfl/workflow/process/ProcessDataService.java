/*
 * Process settings and their translations: lookup by the three key fields, saving a value under
 * them, listing by field or process definition, and adding, updating and deleting translations per
 * locale.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableService;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public interface ProcessDataService extends EditableService<ProcessData, Long> {

	Optional<ProcessData> findProcessData(String processTypeName, String taskTypeName, String processFieldName);

	/**
	 * Takes the same three keys as findProcessData but returns a String instead of an Optional
	 * entity.
	 */
	String getProcessData(String processTypeName, String taskTypeName, String processFieldName);

	List<ProcessData> getProcessDataListForField(String processFieldName);

	void saveProcessData(String processTypeName, String taskTypeName, String processFieldName, String processFieldValue);

	List<ProcessDataTranslation> getProcessDataTranslationsForLocale(Locale locale, String... joins);

	void updateProcessDataTranslation(Long id, String newValue);

	void deleteProcessDataTranslation(Long id);

	/**
	 * Links the translation to the ProcessData with the given id and returns a Long.
	 */
	Long addProcessDataTranslation(Long processDataId, ProcessDataTranslation processDataTranslation);

	void deleteProcessDataTranslationsForLocale(Locale locale);

	List<ProcessData> findProcessDataForProcess(String processDefId);

	void deleteProcessData(long id);
}
