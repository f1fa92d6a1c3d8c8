package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.support.EditableService;

/**
 * Document templates of processes.
 */
public interface DocumentTemplateService extends EditableService<DocumentTemplateTable, Long> {
}
