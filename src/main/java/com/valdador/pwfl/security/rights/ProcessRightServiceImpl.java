/*
 * Answers process permission questions for a login. Delete, create and workflow-wide checks build
 * a right path with RightTreeBuilder and call Authorization.checkRight. A result of 0 counts as
 * granted. SQLException is rethrown as the unchecked ServiceException. Viewing is delegated to
 * CheckProcessAccess after blank arguments are rejected.
 */
package com.valdador.pwfl.security.rights;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.CheckProcessAccess;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(ProcessRightService.class)
public class ProcessRightServiceImpl implements ProcessRightService {

    @Autowired
    private CheckProcessAccess checkProcessAccess;

    @Override
    public boolean hasRightsToDeleteProcess(String login, String processDefId) {
        try {
            return 0 == checkProcessDeleteRights(login, processDefId);
        } catch (SQLException e) {
            throw new ServiceException("Błąd podczas pobierania uprawnień", e);
        }
    }

    @Override
    public boolean hasRightsToDeleteAllProcessTypes(String login) {
        try {
            // Checks the system, workflow path without any process id; only a result of 0 grants
            // the right.
            int access = Authorization.checkRight(RightTreeBuilder.builder().system().workflow().build(), login,
                    false, false);

            return (0 == access);
        } catch (SQLException e) {
            throw new ServiceException("Błąd podczas pobierania uprawnień", e);
        }
    }

    @Override
    public boolean hasRightsToCreateProcess(String login, String processDefId) throws ServiceException {
        try {
            return 0 == checkProcessCreateRights(login, processDefId);
        } catch (SQLException e) {
            throw new ServiceException("Błąd podczas pobierania uprawnień", e);
        }
    }

    /**
     * A blank process definition id returns -1, so the caller answers false without querying
     * rights.
     */
    private int checkProcessDeleteRights(final String login, final String processDefId) throws SQLException {
        if (StringUtils.isNotBlank(processDefId)) {
            return Authorization.checkRight(RightTreeBuilder.builder().system().workflow().processes().delete()
                    .custom(processDefId).build(), login, false, false);
        } else {
            return -1;
        }
    }

    /**
     * Mirrors the delete check on the create branch of the right tree; blank ids again give -1 and
     * thus false.
     */
    private int checkProcessCreateRights(final String login, final String processDefId) throws SQLException {
        if (StringUtils.isNotBlank(processDefId)) {
            return Authorization.checkRight(RightTreeBuilder.builder().system().workflow().processes().create()
                    .custom(processDefId).build(), login, false, false);
        } else {
            return -1;
        }
    }

    /**
     * Unlike the delete and create checks, which return false on a blank id, a blank login or
     * process id here throws IllegalArgumentException.
     */
    public boolean hasRightsToViewProcess(String login, String processId) {
        if(StringUtils.isBlank(login)) {
            throw new IllegalArgumentException("Nie podano loginu użytkownika");
        }
        if(StringUtils.isBlank(processId)) {
            throw new IllegalArgumentException("Nie podano id procesu");
        }

        return checkProcessAccess.canUserViewProcess(login, processId);
    }
}
