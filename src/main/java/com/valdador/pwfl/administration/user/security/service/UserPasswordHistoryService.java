/*
 * Declares operations on a user's password history: recording the password, finding entries that
 * match a given password, checking expiry with or without an explicit PasswordPolicyProfile, and
 * fetching the last entry by user id.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;

import java.util.List;
import java.util.Optional;

public interface UserPasswordHistoryService {
    void updateHistory(User user);
    List<UserPasswordHistory> findPasswords(User user, String password);
    boolean hasExpiredPassword(User user);
    boolean hasExpiredPassword(PasswordPolicyProfile policyProfile, User user);
    Optional<UserPasswordHistory> findLast(Long userId);
}
