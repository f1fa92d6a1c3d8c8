/*
 * Helpers for tile converters: action links, the current user's name and right checks built on one
 * right-level lookup.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;

import java.sql.SQLException;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public abstract class TileConverterBase implements TileConverter {

    /**
     * Requires a current servlet request; the result is that request's scheme, host, port and
     * context path followed by the given path.
     */
    protected String getActionLink(String path) {
        return ServletUriComponentsBuilder.fromCurrentContextPath()
                .path(path)
                .build()
                .toUriString();
    }

    protected String getUserName() {
        return UserContext.current().getUser().getUserName();
    }

    /**
     * Level 0 or 1 counts as a partial right and only 0 as a full right, so level 1 passes here
     * but fails hasRight.
     */
    public boolean hasPartialRight(String rightLevel) {
        int right = getRightLevel(rightLevel);
        return (right == 0 || right == 1);
    }

    protected boolean hasRight(String rightLevel) {
        return (getRightLevel(rightLevel) == 0);
    }

    /**
     * SQLException is rethrown unchecked so callers need not declare it.
     */
    protected int getRightLevel(String rightLevel) {
        try {
            return Authorization.checkRight(rightLevel, getUserName(), false, false);
        } catch (SQLException e) {
            throw new RuntimeException("Błąd podczas dostępu do bazy danych", e);
        }
    }
}
