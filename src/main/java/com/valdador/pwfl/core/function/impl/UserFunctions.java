package com.valdador.pwfl.core.function.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.core.function.Function.FunctionAccessibility;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up arbitrary users by name through UserService; unlike UserContextFunctions these need no
 * user context, and each call runs in its own transaction.
 */
@Functions
public class UserFunctions {

    /**
     * Injected by Spring; the functions assume the class is a Spring bean and fail with a
     * NullPointerException otherwise.
     */
    @Autowired
    private UserService userService;

    /**
     * Returns user first name
     *
     * @param userName Username
     * @usage _('user first name', 'jsmith')
     * @result 'John'
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String userFirstName(String userName) {
        User user = userService.getUser(userName);
        if (user == null) {
            // An unknown user yields an empty string instead of null or an exception, so
            // expressions can use the result directly; the same convention holds for every scalar
            // function here.
            return "";
        }
        return user.getFirstName();
    }

    /**
     * Returns user last name
     *
     * @param userName Username
     * @usage _('user last name', 'jsmith')
     * @result 'Smith'
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String userLastName(String userName) {
        User user = userService.getUser(userName);
        if (user == null) {
            return "";
        }
        return user.getLastName();
    }

    /**
     * Returns user full name
     *
     * @param userName Username
     * @usage _('user full name', 'jsmith')
     * @result 'Smith John'
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String userFullName(String userName) {
        User user = userService.getUser(userName);
        if (user == null) {
            return "";
        }
        return user.getFullName();
    }

    /**
     * Returns user email
     *
     * @param userName Username
     * @usage _('user email', 'jsmith')
     * @result 'j.smith@example.com'
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String userEmail(String userName) {
        User user = userService.getUser(userName);
        if (user == null) {
            return "";
        }
        return user.getEmail();
    }

    /**
     * Returns user number
     *
     * @param userName Username
     * @usage _('user number', 'jsmith')
     * @result '1234'
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String userNumber(String userName) {
        User user = userService.getUser(userName);
        if (user == null) {
            return "";
        }
        return user.getNumber();
    }

    /**
     * Returns user group list
     *
     * @param userName Username
     * @usage _('user groups', 'jsmith')
     * @result ['admin']
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String[] userGroups(String userName) {
        // The extra argument asks getUser to load the groups association with the user, so
        // iterating getGroups below does not depend on lazy loading after the lookup.
        User user = userService.getUser(userName, "groups");
        if (user == null) {
            // Missing users give an empty array, matching the result for a user with no groups.
            return new String[]{};
        }
        List<String> result = Lists.newArrayList();
        for (UserGroup group : user.getGroups()) {
            result.add(group.getName());
        }
        // Passing a zero-length array lets toArray allocate one of the right size.
        return result.toArray(new String[]{});
    }

    /**
     * Returns true if user is in group
     *
     * @param userName  Username
     * @param groupName Group name
     * @usage _('user in group', 'jsmith', 'admin')
     * @result true
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public boolean userInGroup(String userName, String groupName) {
        User user = userService.getUser(userName, "groups");
        if (user == null) {
            // An unknown user is reported as not in the group rather than as an error.
            return false;
        }
        for (UserGroup group : user.getGroups()) {
            if (group.getName().equals(groupName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns list of position symbols
     *
     * @param userName Username
     * @usage _('user positions', 'jsmith')
     * @result ['chairman']
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String[] userPositions(String userName) {
        // Only positions are loaded; units and higher positions are not requested here because
        // these functions read only symbol and name.
        User user = userService.getUser(userName, "positions");
        if (user == null) {
            return new String[]{};
        }
        List<String> result = Lists.newArrayList();
        for (Position position : user.getPositions()) {
            result.add(position.getSymbol());
        }
        return result.toArray(new String[]{});
    }

    /**
     * Returns list of position names
     *
     * @param userName Username
     * @usage _('user position names', 'jsmith')
     * @result ['Big Boss']
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String[] userPositionNames(String userName) {
        User user = userService.getUser(userName, "positions");
        if (user == null) {
            return new String[]{};
        }
        List<String> result = Lists.newArrayList();
        for (Position position : user.getPositions()) {
            result.add(position.getName());
        }
        return result.toArray(new String[]{});
    }

    /**
     * Returns true if user has given position
     *
     * @param userName Username
     * @param symbol   Position symbol
     * @usage _('user has position', 'jsmith', 'boss')
     * @result true
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public boolean userHasPosition(String userName, String symbol) {
        User user = userService.getUser(userName, "positions");
        if (user == null) {
            return false;
        }
        for (Position position : user.getPositions()) {
            // Symbols compare case-sensitively; a null symbol argument simply never matches.
            if (position.getSymbol().equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns list of unit symbols
     *
     * @param userName Username
     * @usage _('user units', 'jsmith')
     * @result ['boss']
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String[] userUnits(String userName) {
        // Both the positions and each position's organizational unit are requested, since the loop
        // below follows position.getOrganizationalUnit().
        User user = userService.getUser(userName, "positions", "positions.organizationalUnit");
        if (user == null) {
            return new String[]{};
        }
        // A set because two positions in one unit would otherwise list that unit twice; result
        // order is not defined.
        Set<String> result = Sets.newHashSet();
        for (Position position : user.getPositions()) {
            OrganizationalUnit unit = position.getOrganizationalUnit();
            if (unit != null) {
                result.add(unit.getSymbol());
            }
        }
        return result.toArray(new String[]{});
    }

    /**
     * Returns list of unit names
     *
     * @param userName Username
     * @usage _('user unit names', 'jsmith')
     * @result ['Top boss']
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String[] userUnitNames(String userName) {
        User user = userService.getUser(userName, "positions", "positions.organizationalUnit");
        if (user == null) {
            return new String[]{};
        }
        // Keyed by unit symbol so one unit reached through several positions contributes its name
        // once, while distinct units sharing a name are both kept.
        Map<String, String> units = Maps.newHashMap();
        for (Position position : user.getPositions()) {
            OrganizationalUnit unit = position.getOrganizationalUnit();
            if (unit != null) {
                units.put(unit.getSymbol(), unit.getName());
            }
        }
        return units.values().toArray(new String[]{});
    }

    /**
     * Returns true if user is in unit
     *
     * @param userName Username
     * @param symbol   Unit symbol
     * @usage _('user in unit', 'jsmith', 'boss')
     * @result true
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public boolean userInUnit(String userName, String symbol) {
        User user = userService.getUser(userName, "positions", "positions.organizationalUnit");
        if (user == null) {
            return false;
        }
        for (Position position : user.getPositions()) {
            OrganizationalUnit unit = position.getOrganizationalUnit();
            // Positions without a unit are skipped before the symbol is read.
            if (unit != null && unit.getSymbol().equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns list of user higher positions
     *
     * @param userName Username
     * @usage _('user higher positions', 'jsmith')
     * @result ['boss']
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String[] userHigherPositions(String userName) {
        // Loads each position's higher position with the user so getHigherPosition is available in
        // the loop.
        User user = userService.getUser(userName, "positions", "positions.higherPosition");
        if (user == null) {
            return new String[]{};
        }
        // Deduplicated since several positions may share one higher position; top-level positions
        // (no higher position) add nothing.
        Set<String> result = Sets.newHashSet();
        for (Position position : user.getPositions()) {
            Position higher = position.getHigherPosition();
            if (higher != null) {
                result.add(higher.getSymbol());
            }
        }
        return result.toArray(new String[]{});
    }

    /**
     * Returns list of user higher position names
     *
     * @param userName Username
     * @usage _('user higher position names', 'jsmith')
     * @result ['Boss']
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public String[] userHigherPositionNames(String userName) {
        User user = userService.getUser(userName, "positions", "positions.higherPosition");
        if (user == null) {
            return new String[]{};
        }
        // Keyed by higher-position symbol for the same deduplication as userUnitNames.
        Map<String, String> result = Maps.newHashMap();
        for (Position position : user.getPositions()) {
            Position higher = position.getHigherPosition();
            if (higher != null) {
                result.put(higher.getSymbol(), higher.getName());
            }
        }
        return result.values().toArray(new String[]{});
    }

    /**
     * Returns true if user has given supervisor
     *
     * @param userName       Username
     * @param targetUserName Supervisor username
     * @usage _('user has supervisor', 'jsmith', 'supervisor')
     * @result true
     */
    @Function(accessibility = FunctionAccessibility.SERVER)
    @Transactional
    public boolean userHasSupervisor(String userName, String targetUserName) {
        // The path goes one level further to the user holding the higher position, because the
        // check below reads that user's name.
        User user = userService.getUser(userName, "positions", "positions.higherPosition", "positions.higherPosition.user");
        if (user == null) {
            return false;
        }
        for (Position position : user.getPositions()) {
            Position higher = position.getHigherPosition();
            // Vacant higher positions are skipped; only the direct higher position is compared,
            // not the whole chain above it.
            if (higher != null && higher.getUser() != null && higher.getUser().getUserName().equals(targetUserName)) {
                return true;
            }
        }
        return false;
    }

}
