package com.valdador.pwfl.administration.user.security.service;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Identifies the user a password assignment is for and the time it was created.
 */
@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class PasswordAssignToken {
    /**
     * The user id and creation time together give equality, so two tokens differing only in time
     * are not equal.
     */
    private final long userId;

    private final long creationDateTimestamp;
}
