/*
 * Records that a user has read a system message. The DAO is first asked whether a row for this
 * user and message already exists. Only when none is found is a new history row, stamped with the
 * current time, saved.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemMessageReadHistoryServiceImpl
        extends EditableServiceImpl<SystemMessageReadHistory, Long, SystemMessageReadHistoryDao>
        implements SystemMessageReadHistoryService {

    @Autowired
    public void setDao(SystemMessageReadHistoryDao dao) {
        this.dao = dao;
    }

    /**
     * The existence check and the insert run in one transaction. A repeated call for the same user
     * and message finds the stored row and returns without saving.
     */
    @Transactional
    public void markAsRead(SystemMessage systemMessage, String userName) {
        if (dao.exists(userName, systemMessage.getId())) {
            return;
        }
        SystemMessageReadHistory systemMessageReadHistory = SystemMessageReadHistory.builder()
                .systemMessage(systemMessage)
                .userName(userName)
                .readDate(new Date()).build();
        dao.save(systemMessageReadHistory);
    }

}
