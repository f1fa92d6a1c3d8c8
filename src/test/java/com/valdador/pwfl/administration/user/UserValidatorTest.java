/*
 * Calls UserValidator's static checks on logins, names and e-mail addresses. It also checks that a
 * User counts as having a group only after one is added.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules user creation and change check before anything is saved.
 */
class UserValidatorTest {

    @Test
    void loginMayHoldADomainButNoSpaceQuoteOrSeparator() {
        assertTrue(UserValidator.isUserNameValid("jan.kowalski"));
        // A slash for a domain prefix is allowed, while a space, a semicolon and angle brackets
        // are refused.
        assertTrue(UserValidator.isUserNameValid("DOM/jkowalski"));
        assertFalse(UserValidator.isUserNameValid("jan kowalski"));
        assertFalse(UserValidator.isUserNameValid("jan;kowalski"));
        assertFalse(UserValidator.isUserNameValid("<script>"));
        // Whitespace alone counts as an empty login.
        assertTrue(UserValidator.isUserNameEmpty("  "));
    }

    @Test
    void namesFitTheColumnsAndAnEmailIsOptionalButWellFormed() {
        // 50 characters pass, and 51 characters fail.
        assertTrue(UserValidator.isUserFirstNameValid("x".repeat(50)));
        assertFalse(UserValidator.isUserLastNameValid("x".repeat(51)));
        assertTrue(UserValidator.isEmailValid(null));
        assertTrue(UserValidator.isEmailValid("jan@example.com"));
        assertFalse(UserValidator.isEmailValid("jan@"));
    }

    @Test
    void aNewUserNeedsAGroup() {
        User user = new User("jan");
        assertFalse(UserValidator.hasUserGroup(user));
        user.addGroup("Administrators");
        // Adding the same group twice keeps only one entry.
        user.addGroup("Administrators");
        assertTrue(UserValidator.hasUserGroup(user));
        assertTrue(user.getGroups().size() == 1);
    }
}
