/*
 * Read-record persistence plus a check for whether a user already has a record for a message.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.support.EditableDao;

public interface SystemMessageReadHistoryDao extends EditableDao<SystemMessageReadHistory, Long> {

    boolean exists(String userName, Long systemMessageId);
}
