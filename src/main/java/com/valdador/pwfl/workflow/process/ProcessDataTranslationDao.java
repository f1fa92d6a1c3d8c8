/*
 * Editable data access for ProcessDataTranslation rows keyed by Long, adding lookup by locale and
 * a check whether a translation already exists.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;
import java.util.List;
import java.util.Locale;

public interface ProcessDataTranslationDao extends EditableDao<ProcessDataTranslation, Long> {

	List<ProcessDataTranslation> findByLocale(Locale locale, String... joins);

	boolean translationExists(ProcessDataTranslation processDataTranslation);
}
