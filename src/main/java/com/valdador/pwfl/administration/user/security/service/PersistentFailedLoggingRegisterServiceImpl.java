/*
 * Keeps one database row per failed login, timestamped when it is recorded, and counts a user's
 * rows within a sliding time window. Each public method first resolves the username to a User and
 * runs in a transaction. Counting has a side effect: getFailedLoggingAttemptsCount first deletes
 * rows older than the window through cleanRegister, then reloads and counts what remains.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.PersistentFailedLoggingRegister;
import com.valdador.pwfl.administration.user.security.dao.PersistentFailedLoggingRegisterDao;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PersistentFailedLoggingRegisterServiceImpl implements PersistentFailedLoggingRegisterService {

    @Autowired
    private PersistentFailedLoggingRegisterDao register;

    @Autowired
    private UserService userService;

    @Override
    @Transactional
    public void registerFailedLoginAttempt(String username) {
        User user = userService.getUser(username);
        PersistentFailedLoggingRegister failedLoginAttempt = new PersistentFailedLoggingRegister(user);
        failedLoginAttempt.setAttemptDate(new Date());
        register.save(failedLoginAttempt);
    }

    @Override
    @Transactional
    public void invalidateFailedLogins(String username) {
        User user = userService.getUser(username);
        List<PersistentFailedLoggingRegister> failedLoginAttempts = register.getByUser(user);
        if(!failedLoginAttempts.isEmpty()) {
            // Every stored attempt for the user is deleted one row at a time, whatever its age.
            failedLoginAttempts.forEach(failedLoginAttempt -> register.delete(failedLoginAttempt));
        }
    }

    @Override
    @Transactional
    public Long getFailedLoggingAttemptsCount(String username, Long failedLoginInvalidateTime) {
        User user = userService.getUser(username);
        // Cleaning must run before the reload, so that only attempts inside the window are
        // counted.
        cleanRegister(user, failedLoginInvalidateTime);
        List<PersistentFailedLoggingRegister> failedLoginAttempts = register.getByUser(user);
        return (long) failedLoginAttempts.size();
    }

    private void cleanRegister(User user, Long failedLoginInvalidateTime) {
        List<PersistentFailedLoggingRegister> failedLoginAttempts = register.getByUser(user);
        Long now = new Date().getTime();
        // An attempt is deleted when its time in milliseconds is earlier than now minus the
        // window. For example, with now at 1,000,000 ms and a window of 300,000 ms, an attempt at
        // 650,000 is removed and one at 750,000 is kept.
        failedLoginAttempts.stream()
                .filter(attemptTime -> attemptTime.getAttemptDate().getTime() < (now - failedLoginInvalidateTime))
                .forEach(attempt -> register.delete(attempt));
    }
}
