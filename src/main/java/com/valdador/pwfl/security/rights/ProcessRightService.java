package com.valdador.pwfl.security.rights;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Rights of a user to process types: creating and deleting processes.
 */
public interface ProcessRightService {

    boolean hasRightsToDeleteProcess(String login, String processDefId);

    /**
     * The right to the whole workflow node, which covers deleting every process type.
     */
    boolean hasRightsToDeleteAllProcessTypes(String login);

    boolean hasRightsToCreateProcess(String login, String processDefId) throws ServiceException;
}
