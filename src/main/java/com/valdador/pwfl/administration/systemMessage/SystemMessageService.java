/*
 * Declares lookup of a system message by id, a save that returns the id, and a separate validation
 * step.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.support.EditableService;


public interface SystemMessageService extends EditableService<SystemMessage, Long> {

    SystemMessage get(Long id);

    Long save(SystemMessage systemMessage);

    void validate(SystemMessage systemMessage);
}
