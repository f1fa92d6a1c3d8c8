package com.valdador.pwfl.core.function.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exposes the signed-in user's data as expression functions; every function reads
 * UserContext.current(), so it is only meaningful where a user context is bound, which is why each
 * is declared with context = true.
 */
@Functions
public class UserContextFunctions {

    /**
     * Returns current user name
     *
     * @usage _('current user')
     * @result 'username'
     */
    @Function(context = true)
    public String currentUser() {
        // Delegates with "username" so the no-argument form and _('current user', 'username')
        // always return the same value.
        return currentUser("username");
    }

    /**
     * Returns current user property
     *
     * @param property username|firstname|lastname|fullname|email|number
     * @usage _('current user', 'firstname')
     * @result 'John'
     */
    @Function(context = true)
    public String currentUser(String property) {
        UserInfo user = UserContext.current().getUser();

        // Property names match case-insensitively, so 'FirstName' and 'firstname' both work; a
        // null property matches no branch and ends in the exception below.
        if ("username".equalsIgnoreCase(property)) {
            return user.getUserName();
        } else if ("firstname".equalsIgnoreCase(property)) {
            return user.getFirstName();
        } else if ("lastname".equalsIgnoreCase(property)) {
            return user.getLastName();
        } else if ("fullname".equalsIgnoreCase(property)) {
            return user.getFullName();
        } else if ("email".equalsIgnoreCase(property)) {
            return user.getEmail();
        } else if ("number".equalsIgnoreCase(property)) {
            return user.getNumber();
        } else {
            // Unknown properties fail loudly instead of returning an empty string, so a typo in an
            // expression surfaces as an error.
            throw new IllegalArgumentException("Unknown property: " + property);
        }
    }

    /**
     * Returns names of current user groups
     *
     * @usage _('current user groups')
     * @result ['administrator']
     */
    @Function(context = true)
    public String[] currentUserGroups() {
        List<String> result = Lists.newArrayList();
        for (UserInfo.GroupInfo group : UserContext.current().getUser().getGroups()) {
            result.add(group.getName());
        }
        // Sizing the array to the list avoids a second allocation; with no groups the result is an
        // empty array, never null.
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns true when current user is in group
     *
     * @param group Group name
     * @usage _('current user in group', 'administrator')
     * @result true
     */
    @Function(context = true)
    public boolean currentUserInGroup(String group) {
        for (UserInfo.GroupInfo groupInfo : UserContext.current().getUser().getGroups()) {
            // Group names are compared case-sensitively, unlike property names in currentUser.
            if (groupInfo.getName().equals(group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns symbols of current user positions
     *
     * @usage _('current user positions')
     * @result ['chairman']
     */
    @Function(context = true)
    public String[] currentUserPositions() {
        List<String> result = Lists.newArrayList();
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            result.add(position.getSymbol());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns names of current user positions
     *
     * @usage _('current user position names')
     * @result ['Chairman of board']
     */
    @Function(context = true)
    public String[] currentUserPositionNames() {
        List<String> result = Lists.newArrayList();
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            result.add(position.getName());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns true when current user has position with given symbol
     *
     * @param symbol Position symbol
     * @usage _('current user has position', 'chairman')
     * @result true
     */
    @Function(context = true)
    public boolean currentUserHasPosition(String symbol) {
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            if (position.getSymbol().equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns symbols of current user units
     *
     * @usage _('current user units')
     * @result ['boss']
     */
    @Function(context = true)
    public String[] currentUserUnits() {
        // A set because several positions can sit in the same unit; two positions in unit 'boss'
        // yield ['boss'] once. Order of the result is therefore not defined.
        Set<String> result = Sets.newHashSet();
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            UserInfo.UnitInfo unit = position.getUnit();
            // Positions without a unit are skipped rather than contributing a null symbol.
            if (unit != null) {
                result.add(unit.getSymbol());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns names of current user units
     *
     * @usage _('current user unit names')
     * @result ['Top boss']
     */
    @Function(context = true)
    public String[] currentUserUnitNames() {
        // Use map to remove duplicates
        Map<String, String> units = Maps.newHashMap();
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            UserInfo.UnitInfo unit = position.getUnit();
            if (unit != null) {
                // Keyed by symbol so units with equal names but different symbols both appear,
                // while the same unit reached through two positions appears once.
                units.put(unit.getSymbol(), unit.getName());
            }
        }
        return units.values().toArray(new String[units.size()]);
    }

    /**
     * Returns true when current user is in unit with given symbol
     *
     * @param symbol Unit symbol
     * @usage _('current user in unit', 'boss')
     * @result true
     */
    @Function(context = true)
    public boolean currentUserInUnit(String symbol) {
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            UserInfo.UnitInfo unit = position.getUnit();
            // The null check comes first so a position without a unit cannot throw here.
            if (unit != null && unit.getSymbol().equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns symbols of current user higher positions
     *
     * @usage _('current user higher positions')
     * @result ['boss']
     */
    @Function(context = true)
    public String[] currentUserHigherPositions() {
        // Deduplicated because several of the user's positions may report to the same higher
        // position.
        Set<String> result = Sets.newHashSet();
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            UserInfo.PositionInfo higher = position.getHigherPosition();
            if (higher != null) {
                result.add(higher.getSymbol());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns names of current user higher positions
     *
     * @usage _('current user higher position names')
     * @result ['Boss']
     */
    @Function(context = true)
    public String[] currentUserHigherPositionNames() {
        // Keyed by symbol for the same reason as currentUserUnitNames; the returned order follows
        // the hash map, not the positions.
        Map<String, String> result = Maps.newHashMap();
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            UserInfo.PositionInfo higher = position.getHigherPosition();
            if (higher != null) {
                result.put(higher.getSymbol(), higher.getName());
            }
        }
        return result.values().toArray(new String[result.size()]);
    }

    /**
     * Returns usernames of current user supervisors. Higher position is defined by positions hierarchy
     *
     * @usage _('current user supervisors')
     * @result ['boss']
     */
    @Function(context = true)
    public String[] currentUserSupervisors() {
        Set<String> result = Sets.newHashSet();
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            UserInfo.PositionInfo higher = position.getHigherPosition();
            // A higher position may be vacant (no user), and it is skipped rather than yielding a
            // null username.
            if (higher != null && higher.getUser() != null) {
                result.add(higher.getUser().getUserName());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns true when current user has supervisor with given username. Higher position is defined by positions hierarchy
     *
     * @param username Supervisor username
     * @usage _('current user has supervisor', 'jsmith')
     * @result true
     */
    @Function(context = true)
    public boolean currentUserHasSupervisor(String username) {
        for (UserInfo.PositionInfo position : UserContext.current().getUser().getPositions()) {
            UserInfo.PositionInfo higher = position.getHigherPosition();
            // Checks run left to right so getUserName is reached only when both the higher
            // position and its user exist.
            if (higher != null && higher.getUser() != null && higher.getUser().getUserName().equals(username)) {
                return true;
            }
        }
        return false;
    }

}
