/*
 * Builds an immutable snapshot of a User. Scalar fields are copied, and groups and positions are
 * turned into nested serializable info objects held in unmodifiable lists. Each position carries
 * its unit, its holder and a single level of higher position, so the copy depth is bounded. The
 * display helpers derive a full name and initials from the copied names and fall back to the user
 * name when the names are blank.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * A detached, read-only picture of a user with its groups and positions (each with its unit and
 * higher position), as cached by UserInfoCache and bound by UserContext.
 */
@Getter
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String number;
    private final boolean anonymous;
    private final List<GroupInfo> groups;
    private final List<PositionInfo> positions;

    public UserInfo(User user) {
        this.userName = user.getUserName();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.email = user.getEmail();
        this.number = user.getNumber();
        this.anonymous = user.isAnonymous();
        // A null groups collection gives an empty list rather than null, so callers can always
        // iterate over groups.
        List<GroupInfo> groupInfos = new ArrayList<>();
        if (user.getGroups() != null) {
            for (UserGroup group : user.getGroups()) {
                groupInfos.add(new GroupInfo(group.getName()));
            }
        }
        this.groups = Collections.unmodifiableList(groupInfos);
        List<PositionInfo> positionInfos = new ArrayList<>();
        if (user.getPositions() != null) {
            // Positions are added in the iteration order of the user's collection. A null
            // collection gives an empty list.
            for (Position position : user.getPositions()) {
                positionInfos.add(new PositionInfo(position, true));
            }
        }
        this.positions = Collections.unmodifiableList(positionInfos);
    }

    /**
     * "First Last", or the user name when the user has no names.
     */
    public String getFullName() {
        // Each part is trimmed, then the joined result is trimmed again. For example, first name "
        // Ann " and a null last name give "Ann ", which trims to "Ann". Two blank names give "",
        // so the user name is returned.
        String fullName = StringUtils.trimToEmpty(StringUtils.trimToEmpty(firstName) + " "
                + StringUtils.trimToEmpty(lastName));
        return fullName.isEmpty() ? userName : fullName;
    }

    /**
     * Upper-case first letters of first and last name; the first letter of the user name when
     * both are blank.
     */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        // Takes the first non-space character of each name. For example, "ann" and " lee" give
        // "al", which becomes "AL".
        if (StringUtils.isNotBlank(firstName)) {
            initials.append(firstName.trim().charAt(0));
        }
        if (StringUtils.isNotBlank(lastName)) {
            initials.append(lastName.trim().charAt(0));
        }
        // Falls back only when both names are blank. An empty or null user name then leaves the
        // result empty.
        if (initials.length() == 0 && StringUtils.isNotEmpty(userName)) {
            initials.append(userName.charAt(0));
        }
        return initials.toString().toUpperCase();
    }

    @Getter
    public static class GroupInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;

        GroupInfo(String name) {
            this.name = name;
        }
    }

    @Getter
    public static class UnitInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String symbol;

        /**
         * Copies only the unit's name and symbol, not the unit entity.
         */
        UnitInfo(OrganizationalUnit unit) {
            this.name = unit.getName();
            this.symbol = unit.getSymbol();
        }
    }

    /**
     * The holder of a position, by name.
     */
    @Getter
    public static class PersonInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String userName;
        private final String firstName;
        private final String lastName;

        /**
         * Keeps only the holder's names, so a PositionInfo does not carry the holder's groups or
         * positions.
         */
        PersonInfo(User user) {
            this.userName = user.getUserName();
            this.firstName = user.getFirstName();
            this.lastName = user.getLastName();
        }
    }

    @Getter
    public static class PositionInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String symbol;
        private final UnitInfo unit;
        private final PersonInfo user;
        /** Only one level up: the higher position of a higher position is not kept. */
        private final PositionInfo higherPosition;

        PositionInfo(Position position, boolean withHigher) {
            this.name = position.getName();
            this.symbol = position.getSymbol();
            // A missing unit or holder is stored as null instead of failing.
            this.unit = position.getOrganizationalUnit() != null ? new UnitInfo(position.getOrganizationalUnit()) : null;
            this.user = position.getUser() != null ? new PersonInfo(position.getUser()) : null;
            // The nested call passes false, which stops the recursion, so a chain or cycle of
            // higher positions cannot recurse without end here.
            this.higherPosition = withHigher && position.getHigherPosition() != null
                    ? new PositionInfo(position.getHigherPosition(), false) : null;
        }
    }
}
