/*
 * Declares how failed login attempts are recorded, cleared and counted within a time window for
 * each username.
 */
package com.valdador.pwfl.administration.user.security.service;

public interface PersistentFailedLoggingRegisterService {
    public void registerFailedLoginAttempt(String username);
    public void invalidateFailedLogins(String username);
    public Long getFailedLoggingAttemptsCount(String username, Long failedLoginInvalidateTime);
}
