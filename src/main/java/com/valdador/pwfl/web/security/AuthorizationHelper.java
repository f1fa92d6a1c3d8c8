package com.valdador.pwfl.web.security;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Rights checks of the REST controllers for the logged-in user.
 */
@Component
public class AuthorizationHelper {

    /**
     * Passes when the logged-in user holds the system administration right in full (his own or
     * through a group). Otherwise runs onDenied and ends the request with 403 Forbidden.
     */
    public void assertFullAdministrationRights(Runnable onDenied) {
        String userName = SessionUtils.getLoggedUserName();
        int right;
        try {
            right = userName == null ? Authorization.NO_RIGHT
                    : Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);
        } catch (SQLException e) {
            throw new IllegalStateException("Rights of user [" + userName + "] could not be read", e);
        }
        if (right != Authorization.nFULL) {
            onDenied.run();
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "User [" + userName + "] does not have full administration rights");
        }
    }
}
