package com.valdador.pwfl.administration.user;

import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

/**
 * Rules for the data of a user account: the login (no white space, quotes, or the characters
 * &lt;&gt;; that other parts of the system use as separators), first and last names of at most
 * 50 characters (the columns of usertable), a well-formed e-mail address when one is given, and at
 * least one group.
 */
final class UserValidator {

    private static final Pattern USER_NAME_REGEX = Pattern.compile("^[^<>;'\"\\s]+$");

    /** Length of usertable.firstname and usertable.lastname. */
    private static final int MAX_NAME_LENGTH = 50;

    private UserValidator() {
    }

    static boolean isUserNameEmpty(String userName) {
        return StringUtils.isBlank(userName);
    }

    static boolean isUserNameValid(String userName) {
        return userName != null && USER_NAME_REGEX.matcher(userName).matches();
    }

    static boolean isUserFirstNameValid(String firstName) {
        return firstName == null || firstName.length() <= MAX_NAME_LENGTH;
    }

    static boolean isUserLastNameValid(String lastName) {
        return lastName == null || lastName.length() <= MAX_NAME_LENGTH;
    }

    static boolean doesUserExists(User user) {
        return user != null;
    }

    /**
     * No address is valid (it is optional); a given one must be well formed.
     */
    static boolean isEmailValid(String email) {
        return StringUtils.isBlank(email) || EmailValidator.getInstance().isValid(email);
    }

    static boolean hasUserGroup(User user) {
        return CollectionUtils.isNotEmpty(user.getGroups());
    }
}
