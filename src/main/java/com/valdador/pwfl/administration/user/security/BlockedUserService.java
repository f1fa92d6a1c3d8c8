/*
 * Decides whether a user may log in by combining persisted block records with the in-memory
 * failed-attempt counts from the base class, counted over a five-minute window. isUserBlocked is
 * the main check. An admin block stays, and an automatic block is lifted once the password policy
 * profile's unblock delay has passed. With no record, a new automatic block is saved when the
 * counted attempts reach the profile's limit. Administrators block through blockUserByAdmin and
 * unblock through unblockUser, and each unblock also clears the attempt counter so that the next
 * check does not block the user again straight away.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.dao.BlockedUserDao;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;

import java.util.Date;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Zarządza liczbą błędnych prób logowań użytkownika oraz metodami blokowania
 * i odblokowania konta użytkownika.
 *
 */
@Service
public class BlockedUserService extends AbstractFailedLoginRegister {

    private static final Logger log = LoggerFactory.getLogger(BlockedUserService.class);
    /**
     * 300000 ms, that is five minutes, passed to the base class as the window in which failed
     * attempts are counted.
     */
    private static Long CLEAR_FAILED_LOGINS_TIME = 300000L;

    @Autowired
    private BlockedUserDao blockedUserDao;

    @Autowired
    private PasswordPolicyResolverService passwordProfileResolver;

    public BlockedUserService() {
        super(CLEAR_FAILED_LOGINS_TIME);
    }

    @Transactional
    public Optional<BlockedUser> getForUser(User user) {
        // Finds the block record by the user's object id; a null from the DAO becomes an empty
        // Optional.
        return Optional.ofNullable(blockedUserDao.findOneByProperty("user.objectId", user.getObjectId()));
    }

    /**
     * This check changes state: it may delete an expired automatic block and reset the counter, or
     * persist a new automatic block.
     */
    @Transactional
    public boolean isUserBlocked(User user) {
        String username = user.getUserName();
        Optional<BlockedUser> optionalBlockedUser = getForUser(user);
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
            if (blockedUser.getBlockedByAdmin()) {
                log.debug("User {} is blocked by admin", username);
                return true;
            } else if (shouldUserBeUnblocked(blockedUser)) {
                log.debug("Unblocking automatically user {}", username);
                unblockUser(blockedUser);
                return false;
            } else {
                return true;
            }
        } else if (shouldUserBeBlocked(user)) {
            log.debug("Blocking user {} due to maximum invalid login attempts", username);
            blockedUserDao.save(BlockedUser.builder()
                    .blockedByAdmin(false)
                    .blockedTime(new Date())
                    .user(user)
                    .build());
            return true;
        } else {
            return false;
        }

    }

    /**
     * A user with no profile is unblocked at once, and a profile without unblockAfter keeps the
     * block until an explicit unblock. Otherwise the block lifts when the remaining time is zero
     * or negative.
     */
    private boolean shouldUserBeUnblocked(BlockedUser blockedUser) {
        User user = blockedUser.getUser();
        Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
        if (optionalProfile.isPresent()) {
            PasswordPolicyProfile profile = optionalProfile.get();
            Long unblockAfterMinutes = profile.getUnblockAfter();
            if (unblockAfterMinutes != null) {
                long timeToUnblock = calculateTimeToUnblock(blockedUser.getBlockedTime(), unblockAfterMinutes);
                if (timeToUnblock > 0) {
                    log.debug("User {} is still blocked. Remaining time {} s", user.getUserName(), timeToUnblock / 1000.0);
                    return false;
                } else {
                    log.debug("Remaining blocking time expired for user {}. User will be unblocked", user.getUserName());
                    return true;
                }
            } else {
                log.debug("User {} will not be ublocked automatically", user.getUserName());
                return false;
            }
        } else {
            log.debug("User {} has not passsword profile and will be unblocked", user.getUserName());
            return true;
        }

    }

    /**
     * Blocks only when a profile exists and sets blockAfterLoginAttempts; for example, a limit of
     * 3 blocks once three attempts are counted within the window, because the comparison is
     * greater-or-equal.
     */
    private boolean shouldUserBeBlocked(User user) {
        String username = user.getUserName();
        Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
        if (optionalProfile.isPresent()) {
            PasswordPolicyProfile profile = optionalProfile.get();
            Long maximumAttemptsCount = profile.getBlockAfterLoginAttempts();
            if (maximumAttemptsCount != null) {
                Integer failedLoginAttempts = getFailedLogginAttemptsCount(username);
                if (failedLoginAttempts >= maximumAttemptsCount) {
                    log.debug("User {} has reached maximum of failed login attempts [attempts={}, maximum for user {}]. User will be blocked", username, failedLoginAttempts, maximumAttemptsCount);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Remaining block time in milliseconds, positive while still blocked; a block made 5 minutes
     * ago with unblockAfter 15 returns 600000. The minutes are narrowed to int for Joda's
     * plusMinutes.
     */
    private long calculateTimeToUnblock(Date date, Long unblockAfterMinutes) {
        DateTime blockedDate = new DateTime(date.getTime());
        Long now = new Date().getTime();
        Long unblockTime = blockedDate.plusMinutes(unblockAfterMinutes.intValue()).getMillis();
        return unblockTime - now;
    }

    /**
     * An existing automatic record is reused, flagged as admin and given a fresh time, so an
     * already blocked user gets no second record.
     */
    @Transactional
    public void blockUserByAdmin(User user) {
        log.debug("Blocking user {} by administrator", user.getUserName());
        Optional<BlockedUser> optionalBlockedUser = getForUser(user);
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
            blockedUser.setBlockedByAdmin(true);
            blockedUser.setBlockedTime(new Date());
            blockedUserDao.update(blockedUser);
        } else {
            blockedUserDao.save(BlockedUser.builder()
                    .user(user)
                    .blockedByAdmin(true)
                    .blockedTime(new Date())
                    .build());
        }
    }

    /**
     * Clears the counter first, then deletes every block record that matches the user's object id,
     * not just one.
     */
    @Transactional
    public void unblockUser(User user) {
        log.debug("Unblocking user {}", user.getUserName());
        invalidateFailedLogins(user.getUserName());
        DetachedCriteria criteria = DetachedCriteria.forClass(BlockedUser.class);
        criteria.add(Restrictions.eq("user.objectId", user.getObjectId()));
        blockedUserDao.findByCriteria(criteria).forEach(
                blockedUser -> blockedUserDao.delete(blockedUser)
        );
    }

    /**
     * Used by isUserBlocked for an expired automatic block, and deletes only the record it is
     * given.
     */
    @Transactional
    private void unblockUser(BlockedUser blockedUser) {
        log.debug("Unblocking user {}", blockedUser.getUser().getUserName());
        blockedUserDao.delete(blockedUser);
        invalidateFailedLogins(blockedUser.getUser().getUserName());
    }

}
