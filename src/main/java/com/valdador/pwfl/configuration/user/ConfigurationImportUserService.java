package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;

/**
 * Adds a forced group removal to the user service for the needs of configuration import.
 */
public interface ConfigurationImportUserService extends UserService {

    /**
     * Force remove user from groups
     * @param userId user name
     * @param groups names of the groups to remove the user from
     * @throws UserNotFoundException user not found
     */
    public void forceRemoveUserFromGroups(String userId, List<String> groups)
            throws UserNotFoundException;

}
