/*
 * Search criteria for users; the compact constructor replaces each null text filter with an empty
 * string, so callers need no null checks on them.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;

import java.util.Optional;

public record UserSearchFilters(
        String username,
        String firstName,
        String lastName,
        String groupName,
        String position,
        String positionSymbol,
        String email,
        String number,
        Boolean active,
        MFAMethod mfaMethod
) {
    public UserSearchFilters {
        username = Optional.ofNullable(username).orElse("");
        firstName = Optional.ofNullable(firstName).orElse("");
        lastName = Optional.ofNullable(lastName).orElse("");
        groupName = Optional.ofNullable(groupName).orElse("");
        position = Optional.ofNullable(position).orElse("");
        positionSymbol = Optional.ofNullable(positionSymbol).orElse("");
        email = Optional.ofNullable(email).orElse("");
        number = Optional.ofNullable(number).orElse("");
        // A missing active flag becomes TRUE rather than null; mfaMethod is the only component
        // left as sent, so it may still be null.
        active = Optional.ofNullable(active).orElse(Boolean.TRUE);

    }
}
