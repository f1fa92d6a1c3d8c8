/*
 * Exposes only the inherited editable service operations for read records.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.support.EditableService;


public interface SystemMessageReadHistoryService extends EditableService<SystemMessageReadHistory, Long> {

}
