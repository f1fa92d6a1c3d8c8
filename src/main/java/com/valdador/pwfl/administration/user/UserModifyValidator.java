/*
 * Trims a user's e-mail and user name, then checks the user before it is created or updated,
 * throwing a specific exception at the first failed check. Creation and update share the
 * empty-name, user-name character, first-name, last-name and e-mail checks. Creation also rejects
 * a user name held by an active or deactivated user, requires an e-mail when the user waits for a
 * password to be assigned, and requires at least one group. The rules themselves are delegated to
 * UserValidator.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.EmptyUserNameException;
import com.valdador.pwfl.administration.user.exception.GroupNotAddedException;
import com.valdador.pwfl.administration.user.exception.InvalidEmailException;
import com.valdador.pwfl.administration.user.exception.InvalidUserNameException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.security.exception.MissingEmailAddressException;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class UserModifyValidator {

    private final UserFinder userFinder;

    /**
     * Normalizes first so every check, including the duplicate lookup, sees the trimmed values.
     */
    void normalizeAndValidateUserOnCreate(User user) throws UserAlreadyExistException {
        normalizeUser(user);
        validateUserCreation(user);
    }

    void normalizeAndValidateUserOnUpdate(User user) {
        normalizeUser(user);
        validateUserUpdate(user);
    }

    private void normalizeUser(User user) {
        // StringUtils.trim keeps null as null, so an absent e-mail or name reaches the checks
        // unchanged.
        user.setEmail(StringUtils.trim(user.getEmail()));
        user.setUserName(StringUtils.trim(user.getUserName()));
    }

    private void validateUserCreation(User user) throws UserAlreadyExistException {
        validateEmptyUserName(user.getUserName());
        validateUserName(user.getUserName());
        validateUserFirstAndLastName(user);
        validateUserDuplication(user.getUserName());
        if (user.isWaitingForPasswordAssign()) {
            // Blank covers null, empty and whitespace-only; this runs before validateEmail, so
            // such a user gets MissingEmailAddressException.
            validateEmailNotEmpty(user.getEmail());
        }
        validateEmail(user.getEmail());
        validateEmptyGroup(user);
    }

    /**
     * Update skips the duplicate and group checks, so an existing user's own name does not fail
     * it.
     */
    private void validateUserUpdate(User user) {
        validateEmptyUserName(user.getUserName());
        validateUserName(user.getUserName());
        validateUserFirstAndLastName(user);
        validateEmail(user.getEmail());
    }

    private void validateEmptyUserName(String userName) {
        if (UserValidator.isUserNameEmpty(userName)) {
            throw new EmptyUserNameException("Nazwa użytkownika: " + userName + " nie może być pusta.");
        }
    }

    private void validateUserName(String userName) {
        if (!UserValidator.isUserNameValid(userName)) {
            throw new InvalidUserNameException("Nazwa użytkownika: " + userName + " zawiera nieodpowiednie znaki.");
        }
    }

    private void validateUserFirstAndLastName(User user) {
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (!UserValidator.isUserFirstNameValid(firstName)) {
            throw new InvalidUserNameException(
                    "Imię użytkownika: " + user.getUserName() + " może się składać maksymalnie z 50 znaków.");
        }
        if (!UserValidator.isUserLastNameValid(lastName)) {
            throw new InvalidUserNameException(
                    "Nazwisko użytkownika: " + user.getUserName() + " może się składać maksymalnie z 50 znaków.");
        }
    }

    /**
     * Looks the name up with onlyActive false so a deactivated user also blocks it; the boolean
     * passed to the exception tells whether the existing user is active.
     */
    private void validateUserDuplication(String userName) throws UserAlreadyExistException {
        User user = userFinder.findByUserName(userName, false);
        if (UserValidator.doesUserExists(user)) {
            if (user.isActive()) {
                throw new UserAlreadyExistException("Użytkownik '" + userName + "' istnieje już w systemie", userName,
                        true);
            }
            throw new UserAlreadyExistException("Użytkownik '" + userName
                    + "' istnieje już w systemie i jest zdezaktywowany", userName, false);
        }
    }

    private void validateEmail(String email) {
        if (!UserValidator.isEmailValid(email)) {
            throw new InvalidEmailException("Adres email: " + email + " jest niepoprawny.");
        }
    }

    private void validateEmailNotEmpty(String email) {
        if (StringUtils.isBlank(email)) {
            throw new MissingEmailAddressException("The user does not have an e-mail address set ");
        }
    }

    private void validateEmptyGroup(User user) {
        if (!UserValidator.hasUserGroup(user)) {
            throw new GroupNotAddedException(
                    "Użytkownik: " + user.getUserName() + " musi należeć do co najmniej jednej grupy");
        }
    }
}
