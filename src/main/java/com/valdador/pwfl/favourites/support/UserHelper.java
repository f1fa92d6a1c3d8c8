/*
 * Holds the current user and their resource rights for a single web request. The user is loaded
 * from the session when the bean is created, and the rights are read from the database only on
 * first use. Each right check turns a right name into a numeric level through Authorization,
 * combining the user's own rights with the rights of each of their groups. Level 0 counts as a
 * full right, and level 0 or 1 as a partial right.
 */
package com.valdador.pwfl.favourites.support;

import com.talrarex.database.authorization.Right;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.favourites.util.SessionUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
// Use proxyMode to allow injecting UserHelper into any class (including singletons).
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UserHelper {

    private User user;
    private Map<String, Right> rights;
    private List<Map<String, Right>> groupsRights;

    /**
     * Runs once per request-scoped instance, so the user stays fixed for the whole request;
     * getCurrentUser throws when there is no request or no matching user.
     */
    @PostConstruct
    void init() {
        user = SessionUtils.getCurrentUser();
    }

    public User getUser() {
        return user;
    }

    public Map<String, Right> getRights() {
        if (rights == null) {
            cacheRights();
        }
        return rights;
    }

    public void checkRight(String rightLevel) {
        if (!hasRight(rightLevel)) {
            throw new UserNotAuthorizedException("User [" + user.getUserName() + "] does not have [" + rightLevel + "] permission");
        }
    }

    public boolean hasPartialRight(String rightLevel) {
        int right = getRightLevel(rightLevel);
        return right == 0 || right == 1;
    }

    public boolean hasRight(String rightLevel) {
        return getRightLevel(rightLevel) == 0;
    }

    public int getRightLevel(String rightLevel) {
        Assert.hasText(rightLevel, "Right level must not be empty");
        // Java evaluates getRights() before it reads groupsRights, so the first call fills both
        // caches before groupsRights is passed.
        return Authorization.checkRight(rightLevel, getRights(), groupsRights);
    }

    private void cacheRights() {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            rights = Authorization.getResourceRights(connection, user.getUserName(), false);
            groupsRights = new ArrayList<>();
            for (String group : Authorization.GetGroups(connection, user.getUserName())) {
                groupsRights.add(Authorization.getResourceRights(connection, group, true));
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not read user rights", e);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }
}
