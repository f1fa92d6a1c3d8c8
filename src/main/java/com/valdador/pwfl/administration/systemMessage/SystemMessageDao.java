/*
 * Message persistence with the inherited editable operations, plus a per-user lookup that also
 * takes the after-login flag.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.support.EditableDao;
import java.util.List;

public interface SystemMessageDao extends EditableDao<SystemMessage, Long> {

    List<SystemMessage> getNewSystemMessagesForUser(String userName, boolean afterLogin);
}
